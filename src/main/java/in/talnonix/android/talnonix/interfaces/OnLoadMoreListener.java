package in.talnonix.android.talnonix.interfaces;

/**
 * Interface for load more function
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
