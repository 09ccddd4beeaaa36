package sdk.callback;

/**
 * Marker type with no methods; every caller casts it to AuthCallback before use.
 */
public interface InitUiCallback {
}
