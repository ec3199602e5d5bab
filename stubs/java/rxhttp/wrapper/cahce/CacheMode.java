// Stand-in for RxHttp's rxhttp.wrapper.cahce.CacheMode (the library's own package spelling): how a
// request uses the response cache.
package rxhttp.wrapper.cahce;

public enum CacheMode {
    /** Network only; the answer is not stored. */
    ONLY_NETWORK,
    /** Cache only; an error when nothing is stored. */
    ONLY_CACHE,
    /** Network, and a successful answer is stored for later ONLY_CACHE reads. */
    NETWORK_SUCCESS_WRITE_CACHE
}
