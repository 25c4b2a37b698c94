package de.belsara.common_libs.api;

/**
 * Result of a backend call delivered through LiveData or a listener: status "LOADING", "SUCCESS"
 * or "ERROR", the result on success and the error on failure.
 */
public class ApiResult<T> {
    public static final String LOADING = "LOADING";
    public static final String SUCCESS = "SUCCESS";
    public static final String ERROR = "ERROR";

    public String status;
    public T result;
    public Backend.BackendException error;

    public ApiResult(String status, T result, Backend.BackendException error) {
        this.status = status;
        this.result = result;
        this.error = error;
    }

    public static <T> ApiResult<T> loading() {
        return new ApiResult<>(LOADING, null, null);
    }

    public static <T> ApiResult<T> success(T result) {
        return new ApiResult<>(SUCCESS, result, null);
    }

    public static <T> ApiResult<T> error(Backend.BackendException error) {
        return new ApiResult<>(ERROR, null, error);
    }
}
