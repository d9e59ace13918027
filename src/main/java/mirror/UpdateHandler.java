package mirror;

/**
 * Type of MainActivity.updateHandler. No code of the app calls a member of it or assigns the
 * field, so it has none.
 */
public final class UpdateHandler {
}
