/*
 * Builds the two tile layers of a map from a small binary layout. Four header bytes give column
 * count, row count, tile width and tile height. Then each cell takes two bytes, base tile index
 * first and overlay tile index second, in row-major order. Both loaders read this same layout, one
 * from a classpath resource and one from a byte array, then fill both layers and pass the map's
 * pixel size to MapScene. The dimensions and the overlay layer are static, so other classes such
 * as Monster see the last map loaded, and a map must be loaded before their collision checks run.
 */
package app.game.level;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import app.ui2.ImageCache;

public class MapLoader {
    
    // 图层容器
    public TiledLayer baseLayer = null;      // 底层瓦片
    /**
     * Static so that sprites can test collisions against it without a loader reference. reset()
     * and each load replace it for every reader.
     */
    public static TiledLayer overlayLayer = null; // 覆盖/碰撞层
    
    // 地图维度
    public static int rows = 0;
    public static int columns = 0;
    
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    
    /**
     * 重置数据
     */
    public void reset() {
        // Clears both layers but not the static dimensions, which keep the last map's values until
        // the next load.
        baseLayer = null;
        overlayLayer = null;
        
        // 清理图片引用
        ImageCache.getInstance().iconImage = null;
        // Also drops two images shared through ImageCache, so anything that uses them must reload
        // them after a reset.
        ImageCache.getInstance().bgImage = null;
    }
    
    /**
     * 从资源文件加载地图
     */
    public void loadFromResource(String mapResPath, Image baseImg, Image overlayImg) {
        // InputStream.read returns 0 to 255 for each byte, so each header dimension is at most
        // 255.
        InputStream stream = this.getClass().getResourceAsStream(mapResPath);
        
        int temp;
        try {
            columns = stream.read(); // 列数
            
            rows = stream.read(); // 行数
            
            tileWidth = stream.read(); // 瓦片宽度
            
            tileHeight = stream.read(); // 瓦片高度
        } catch (IOException ignored) {
            // Ignore header read errors
        }
        
        // 读取剩余数据
        int[] mapData = new int[rows * columns * 2];
        // The read stops at end of stream or after rows*columns*2 values, whichever comes first. A
        // short file leaves the missing cells at 0, which TiledLayer treats as an empty cell.
        int idx = 0;
        
        try {
            while (idx < mapData.length && (temp = stream.read()) != -1) {
                mapData[idx++] = temp;
            }
        } catch (IOException ignored) {
            // Ignore IO errors
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        
        // 解析数据
        int[] baseIds = new int[rows * columns];
        int[] overlayIds = new int[rows * columns];
        
        int basePtr = 0;
        // Cell data is interleaved: each base index sits at an even offset and its overlay index
        // at the next odd offset.
        int overlayPtr = 1;
        
        for (int i = 0; i < rows * columns; i++) {
            if (basePtr < mapData.length) {
                baseIds[i] = mapData[basePtr];
                overlayIds[i] = mapData[overlayPtr];
            }
            basePtr += 2;
            overlayPtr += 2;
        }
        
        // 创建瓦片层
        baseLayer = new TiledLayer(columns, rows, baseImg, tileWidth, tileHeight);
        // Both layers share the grid and tile size, so a cell in one lines up with the same cell
        // in the other. Each image must split into tiles of the header's width and height.
        overlayLayer = new TiledLayer(columns, rows, overlayImg, tileWidth, tileHeight);
        
        // 填充瓦片
        for (int i = 0; i < baseIds.length; i++) {
            int col = i % columns;
            // Row-major placement. With 3 columns, i = 7 gives col 7 % 3 = 1 and row (7 - 1) / 3 =
            // 2.
            int row = (i - col) / columns;
            
            baseLayer.setCell(col, row, baseIds[i]);
            // setCell throws for a tile index beyond the image's tile count, so the map bytes must
            // match the images passed in.
            overlayLayer.setCell(col, row, overlayIds[i]);
        }
        
        // 设置视图大小
        MapScene.getInstance().setViewSize(columns * tileWidth, rows * tileHeight);
    }
    
    /**
     * 从字节数组加载地图
     */
    public void loadFromBytes(byte[] mapData, Image baseImg, Image overlayImg) {
        // Reads the same layout as loadFromResource. Only plain read() is used from the
        // DataInputStream.
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(mapData));
        
        int temp;
        try {
            columns = dataStream.read(); // 列数
            
            rows = dataStream.read(); // 行数
            
            tileWidth = dataStream.read(); // 瓦片宽度
            
            tileHeight = dataStream.read(); // 瓦片高度
        } catch (Exception ignored) {
            // Ignore header read errors
        }
        
        // 读取剩余数据
        int[] mapInts = new int[rows * columns * 2];
        int idx = 0;
        
        try {
            // Unlike the resource loader, this loop is not bounded by the array length. A byte
            // past rows*columns*2 makes the store throw, and the catch below ends the read there,
            // so trailing bytes are dropped.
            while ((temp = dataStream.read()) != -1) {
                mapInts[idx++] = temp;
            }
        } catch (Exception ignored) {
            // Ignore IO errors
        }
        
        // 解析数据
        int[] baseIds = new int[rows * columns];
        int[] overlayIds = new int[rows * columns];
        
        int basePtr = 0;
        int overlayPtr = 1;
        
        for (int i = 0; i < rows * columns; i++) {
            if (basePtr < mapInts.length) {
                baseIds[i] = mapInts[basePtr];
                overlayIds[i] = mapInts[overlayPtr];
            }
            basePtr += 2;
            overlayPtr += 2;
        }
        
        // 创建瓦片层
        baseLayer = new TiledLayer(columns, rows, baseImg, tileWidth, tileHeight);
        overlayLayer = new TiledLayer(columns, rows, overlayImg, tileWidth, tileHeight);
        
        // 填充瓦片
        for (int i = 0; i < baseIds.length; i++) {
            int col = i % columns;
            int row = (i - col) / columns;
            
            baseLayer.setCell(col, row, baseIds[i]);
            // After this loop the view is sized to the map in pixels. For example, 20 columns and
            // 15 rows of 16 px tiles give 320 by 240.
            overlayLayer.setCell(col, row, overlayIds[i]);
        }
        
        // 设置视图大小
        MapScene.getInstance().setViewSize(columns * tileWidth, rows * tileHeight);
    }
}
