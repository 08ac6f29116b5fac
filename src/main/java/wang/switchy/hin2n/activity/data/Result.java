package wang.switchy.hin2n.activity.data;

/**
 * The outcome of a data-source call: either {@link Success} with the reply, or {@link Error}
 * with what went wrong.
 */
public class Result<T> {

    private Result() {
    }

    @Override
    public String toString() {
        if (this instanceof Success) {
            return "Success[data=" + ((Success<?>) this).getData() + "]";
        }
        return "Error[exception=" + ((Error<?>) this).getError() + "]";
    }

    public static final class Success<T> extends Result<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public static final class Error<T> extends Result<T> {
        private final Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return error;
        }
    }
}
