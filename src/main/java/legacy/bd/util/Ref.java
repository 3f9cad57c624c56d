package legacy.bd.util;

/**
 * A holder for one value that can be changed, e.g. from inside an anonymous class.
 */
public class Ref<T> {

    /**
     * Null until set when the no-argument constructor is used.
     */
    private T value;

    public Ref() {
    }

    public Ref(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
