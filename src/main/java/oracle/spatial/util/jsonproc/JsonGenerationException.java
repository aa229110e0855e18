/*
 * Signals a JSON token written out of place, such as a value where a field name belongs, or a
 * field that cannot be read.
 */
package oracle.spatial.util.jsonproc;

public class JsonGenerationException extends JsonProcessingException {

    private static final long serialVersionUID = 8611096500906421940L;

    public JsonGenerationException(String msg) {
        super(msg);
    }

}
