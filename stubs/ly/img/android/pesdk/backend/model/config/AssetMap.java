// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.config;

import java.util.LinkedHashMap;

public class AssetMap<T extends AbstractAsset> {
  private final LinkedHashMap<String, T> assets = new LinkedHashMap<>();

  public AssetMap<T> clear() {
    assets.clear();
    return this;
  }

  @SafeVarargs
  public final AssetMap<T> add(T... items) {
    for (T item : items) {
      assets.put(item.getId(), item);
    }
    return this;
  }

  public T get(String id) {
    return assets.get(id);
  }
}
