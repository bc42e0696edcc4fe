package app.ui2;

/**
 * Key/value entry of a settings list with a checked state.
 */
public final class EditableSetting {

  public final String key;
  public String value;
  /**
   * Starts false, because the constructor does not set it.
   */
  public boolean checked;

  public EditableSetting(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
