/*
 * Immutable success-or-failure holder for loader results: success builds a new instance carrying
 * data, while fail lazily creates one shared instance with null data under a class lock and
 * returns it for every type parameter.
 */
package ata.core.loaders;

public class LoadingResult<D> {
    public final boolean isSuccessful;
    public final D data;

    private static LoadingResult _fail;

    private LoadingResult(boolean isSuccessful, D data) {
        this.isSuccessful = isSuccessful;
        this.data = data;
    }

    public static <D> LoadingResult<D> success(D data) {
        return new LoadingResult<>(true, data);
    }

    public static <D> LoadingResult<D> fail() {
        if (_fail == null)
            synchronized (LoadingResult.class) {
                if (_fail == null) {
                    _fail = new LoadingResult(false, null);
                }
            }

        return _fail;
    }

    @Override
    public String toString() {
        return "LoadingResult{" +
                "isSuccessful=" + isSuccessful +
                ", data=" + data +
                '}';
    }
}
