package accounts;

/**
 * The credentials kept for a stored account (StoredAccount's payload).
 */
public interface Account {
}
