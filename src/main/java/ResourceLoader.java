import javax.microedition.midlet.MIDlet;

/**
 * Singleton that creates the tile layers one per call, so progress can be reported between steps.
 */
public final class ResourceLoader {

    /**
     * Current progress counter into the loading sequence.
     */
    private int loadedLayers;
    /**
     * Singleton instance; null until the first obtainInstance() call.
     */
    private static ResourceLoader instance;
    // --- Tile layers ---
    protected TileMap backgroundLayer;
    protected TileMap stonesLayer;
    protected TileMap hudLayer;
    protected TileMap bonusLayer;
    TileMap extrasLayer;
    private static boolean loadingActive;
    /**
     * Number of layers to load; -1 until chooseLayerCount() sets it.
     */
    public static int layerCount = -1;

    private ResourceLoader() {
    }

    public static void clearLoading() {
        loadingActive = false;
    }

    /**
     * Decided only once. Later changes to GameScreen2.extrasAvailable have no effect while
     * layerCount is not -1.
     */
    public static void chooseLayerCount() {
        if (layerCount == -1) {
            if (GameScreen2.extrasAvailable) {
                layerCount = 5;
            } else {
                layerCount = 4;
            }
        }
    }

    /**
     * Returns current live instance, or null if obtainInstance() was never called.
     */
    public static ResourceLoader getInstance() {
        return instance;
    }

    /**
     * Returns the singleton ResourceLoader, creating it if null. Also sets
     * loadStep = 0 on creation so progress display starts from zero.
     */
    public static ResourceLoader obtainInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
            instance.loadedLayers = 0;
            GameScreen2.loadStep = 0;
        }
        return instance;
    }

    public static int getLayerCount() {
        return layerCount;
    }

    /**
     * Returns the number of loaded layers so renderer knows how far loading has progressed;
     * 0 = nothing loaded, layerCount = all loaded.
     */
    public final int getLoadedLayers() {
        return loadedLayers;
    }

    /**
     * Full reset: nulls all layer references and calls GameCanvas.collectGarbage().
     */
    public final void reset() {
        // layerCount and the singleton are kept, so the next loadNextLayer starts again from the
        // background layer.
        backgroundLayer = null;
        stonesLayer = null;
        hudLayer = null;
        bonusLayer = null;
        extrasLayer = null;
        loadedLayers = 0;
        GameCanvas.collectGarbage();
    }

    /**
     * Discards the singleton so it gets rebuilt next time.
     */
    public static void destroy() {
        // layerCount and loadingActive are static and are not reset here.
        instance = null;
    }

    /**
     * Loads exactly ONE layer per call. Each call loads the next uncreated
     * layer in order: background → stones → hud → bonus → extras (only if
     * layerCount is 5).
     */
    final void loadNextLayer() {
        // While layerCount is still -1 every call returns here and nothing loads, so
        // chooseLayerCount must run first.
        if (this.loadedLayers >= this.layerCount) {
            return;
        }
        MIDlet midlet = GameScreen2.getMidlet();
        switch (this.loadedLayers) {
            case 0:
                // Garbage is collected only before the first layer.
                GameCanvas.collectGarbage();
                this.backgroundLayer = new TileMap(
                        midlet,
                        "/background.sai",
                        "/background.sgs",
                        GameScreen2.getWidth(),
                        360,
                        0,
                        null,
                        GameCanvas.isPaused());
                break;
            case 1:
                this.stonesLayer = new TileMap(
                        midlet,
                        "/stones.sai",
                        "/stones.sgs",
                        GameScreen2.getWidth(),
                        360,
                        0,
                        null,
                        GameCanvas.isPaused());
                break;
            case 2:
                this.hudLayer = new TileMap(
                        midlet,
                        "/hud.sai",
                        "/hud.sgs",
                        GameScreen2.getWidth(),
                        360,
                        0,
                        null,
                        GameCanvas.isPaused());
                break;
            case 3:
                this.bonusLayer = new TileMap(
                        midlet,
                        "/bonus.sai",
                        "/bonus.sgs",
                        GameScreen2.getWidth(),
                        360,
                        0,
                        null,
                        GameCanvas.isPaused());
                break;
            case 4:
                if (this.layerCount == 5) {
                    this.extrasLayer = new TileMap(
                            midlet,
                            "/extras.sai",
                            "/extras.sgs",
                            GameScreen2.getWidth(),
                            360,
                            0,
                            null,
                            GameCanvas.isPaused());
                    break;
                }
                break;
            default:
                break;
        }
        this.loadedLayers++;
        // With one layer left, the screen is repainted and the thread pauses 100 ms. That is after
        // bonus when layerCount is 5, and after hud when it is 4.
        if (this.loadedLayers == this.layerCount - 1) {
            GameCanvas.refreshScreen();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
        // The popup is updated after every step, including the last.
        GameScreen2.popup.update();
    }
}
