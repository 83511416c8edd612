// Stand-in for the img.ly editor SDK (served by no registry here): only what this app calls.
package ly.img.android.pesdk.backend.model.config;

import java.util.LinkedHashMap;

/** The assets an editor knows, one map a kind, each keyed by asset id. */
public class AssetConfig {
  private final LinkedHashMap<Class<?>, AssetMap<?>> maps = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public <T extends AbstractAsset> AssetMap<T> getAssetMap(Class<T> type) {
    return (AssetMap<T>) maps.computeIfAbsent(type, t -> new AssetMap<T>());
  }

  @SuppressWarnings("unchecked")
  public void addAsset(AbstractAsset asset) {
    ((AssetMap<AbstractAsset>) getAssetMap(asset.getClass())).add(asset);
  }
}
