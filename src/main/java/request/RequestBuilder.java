/*
 * Fluent holder of a request's target, limit and offset. Each setter returns this for chaining.
 * Limit and offset read -1 until set, and target stays null until set.
 */
package request;

public class RequestBuilder {

    private String target;
    private int limit = -1;
    private int offset = -1;

    public String getTarget() {
        return this.target;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getOffset() {
        return this.offset;
    }

    public RequestBuilder setTarget(String target) {
        this.target = target;
        return this;
    }

    public RequestBuilder setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public RequestBuilder setOffset(int offset) {
        this.offset = offset;
        return this;
    }
}
