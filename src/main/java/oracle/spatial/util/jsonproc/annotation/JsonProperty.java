package oracle.spatial.util.jsonproc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the JSON field of a constructor parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface JsonProperty {
    /**
     * Required: there is no default, so every annotated parameter must name its field.
     */
    String value();
}
