-- Host database stand-in (H2, DEFAULT_CONNECTION=TRUE): what loading the classes
-- and writing call specs does in the database. One alias per procedure signature, the
-- SDO_GEOMETRY domain, and the server packages the given SQL calls (Java stand-ins in stubs/hostdb).

CREATE DOMAIN IF NOT EXISTS SDO_GEOMETRY AS JAVA_OBJECT;

CREATE SCHEMA IF NOT EXISTS DBMS_ASSERT;
CREATE ALIAS IF NOT EXISTS DBMS_ASSERT.QUALIFIED_SQL_NAME FOR "hostdb.DbmsAssert.qualifiedSqlName";

CREATE SCHEMA IF NOT EXISTS DBMS_APPLICATION_INFO;
CREATE TABLE IF NOT EXISTS SESSION_LONGOPS (RINDEX BIGINT PRIMARY KEY, SLNO BIGINT,
  OP_NAME VARCHAR(64), TARGET BIGINT, CONTEXT BIGINT, SOFAR BIGINT, TOTALWORK BIGINT,
  TARGET_DESC VARCHAR(32767), UNITS VARCHAR(32));
CREATE ALIAS IF NOT EXISTS DBMS_APPLICATION_INFO.SET_SESSION_LONGOPS FOR "hostdb.DbmsApplicationInfo.setSessionLongops";

CREATE SCHEMA IF NOT EXISTS SDO_TIN_PKG;
CREATE ALIAS IF NOT EXISTS SDO_TIN_PKG.CLIP_TIN FOR "hostdb.SdoTinPkg.clipTin";

-- IMPORT_LAS(dir, file, source_id, table, srid)
CREATE ALIAS IF NOT EXISTS IMPORT_LAS FOR "oracle.spatial.util.LASImportExport.importLAS(java.lang.String, java.lang.String, java.lang.String, java.lang.String, int)";
-- PC_BLK2PNTS(points, num_points, num_dims, compression) returns the pnts tile
CREATE ALIAS IF NOT EXISTS PC_BLK2PNTS FOR "oracle.spatial.util.PcBlk2Pnts.pcBlk2Pnts";
-- FILTER_POINTS_UP_PYRAMID(block descriptor, pass)
CREATE ALIAS IF NOT EXISTS FILTER_POINTS_UP_PYRAMID FOR "oracle.spatial.util.PCPyramidFilter.filterPointsUpPyramid";
-- GENERATE_PC_DIFF(pc A, pc B, id A, id B, type A, type B, data A, data B, out A, out B, fuzz, buffer size)
CREATE ALIAS IF NOT EXISTS GENERATE_PC_DIFF FOR "oracle.spatial.util.PcDiff.generatePcDiff";
-- The three forms of generateContours; the first through its call spec (number array to double[])
CREATE ALIAS IF NOT EXISTS GENERATE_CONTOURS FOR "hostdb.CallSpecs.generateContours";
CREATE ALIAS IF NOT EXISTS GENERATE_CONTOURS_NA FOR "oracle.spatial.util.TIN2Contours.generateContours(oracle.sql.STRUCT, java.lang.String, oracle.sql.NUMBER, oracle.spatial.type.SdoNumberArray, oracle.sql.STRUCT, java.lang.String)";
CREATE ALIAS IF NOT EXISTS GENERATE_CONTOURS_STEP FOR "oracle.spatial.util.TIN2Contours.generateContours(oracle.sql.STRUCT, java.lang.String, oracle.sql.NUMBER, oracle.sql.NUMBER, oracle.sql.NUMBER, oracle.sql.NUMBER, oracle.sql.STRUCT, java.lang.String)";
-- GET_TABLE_SCHEMA(user, password, url, object) returns the schema as a CLOB
CREATE ALIAS IF NOT EXISTS GET_TABLE_SCHEMA FOR "oracle.spatial.util.ObjectStoreGeometryReader.getTableSchema(java.lang.String, java.lang.String, java.lang.String, java.lang.String)";
