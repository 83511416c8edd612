// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.state.manager;

/** What the SDK's module initialisers receive: the holder of one editor's settings. */
public interface SettingsHolderInterface {
}
