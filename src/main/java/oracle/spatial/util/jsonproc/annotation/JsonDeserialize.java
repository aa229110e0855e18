package oracle.spatial.util.jsonproc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class whose constructors and fields stand for a type. Object.class means none.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JsonDeserialize {
    /**
     * Object.class stands for none, since an annotation value cannot be null.
     */
    Class<?> as() default Object.class;
}
