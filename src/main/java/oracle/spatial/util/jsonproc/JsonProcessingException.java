package oracle.spatial.util.jsonproc;

import java.io.IOException;

/**
 * Raised when JSON cannot be written. It is an IOException, so the generator's methods that
 * declare IOException may throw it.
 */
public class JsonProcessingException extends IOException {

    /**
     * A fixed ID, so serialized instances do not depend on a computed default.
     */
    private static final long serialVersionUID = -3436316387604733473L;

    public JsonProcessingException(String msg) {
        super(msg);
    }

}
