/*
 * Finds a shortest four-way path on a grid by breadth-first search, run to completion from the
 * constructor. setup copies the row-major grid into blocked, and search expands from the start
 * cell level by level. Every reached cell goes into flat queue arrays along with its parent index
 * and the direction code that reached it. When the target is reached, recordPathIfFound follows
 * the parent links back and fills path with direction codes as Strings, ordered from the last step
 * to the first.
 */
package app.game.level;

import java.util.Vector;

public class PathFinder {
    
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    
    private int width;
    private int height;
    
    private boolean found = false;
    private int level = 1;
    
    private int dirCount = 4;
    private int lastIndex;
    
    private int currentStep;
    private int dirIndex;
    
    /**
     * stepsAt[level] is the last queue index filled by that level, and a level's cells are the
     * indices after the previous level's last. With 1000 slots, at most 999 cells beyond the start
     * can be queued.
     */
    private int[] stepsAt = new int[1000];
    private int[] prevIndex = new int[1000];
    private int[] pathDir = new int[1000];
    
    private int[][] visited;
    private int[][] blocked;
    
    private int[] pathX = new int[1000];
    private int[] pathY = new int[1000];
    
    /**
     * Direction code d moves by dirDx[d - 1] and dirDy[d - 1]: 1 is y - 1, 2 is y + 1, 3 is x - 1
     * and 4 is x + 1.
     */
    private int[] dirDx = {0, 0, -1, 1};
    private int[] dirDy = {-1, 1, 0, 0};
    
    public Vector path;
    
    /**
     * 寻路构造函数
     */
    public PathFinder(int startX, int startY, int targetX, int targetY, int width, int height, int[] gridData) {
        this.targetX = targetX;
        this.targetY = targetY;
        
        setup(startX, startY, width, height, gridData);
    }
    
    /**
     * 检查下一步是否可走
     */
    private int canStep() {
        // Uses startX/startY as scratch for the neighbor, so those fields no longer hold the start
        // once the search runs. search copies them into the queue when this returns 1.
        startX = pathX[currentStep] + dirDx[dirIndex - 1];
        startY = pathY[currentStep] + dirDy[dirIndex - 1];
        
        // 边界检查
        if (startX >= width || startX < 0) {
            return 0;
        } else if (startY >= height || startY < 0) {
            return 0;
        }
        
        // 已访问检查
        if (visited[startY][startX] == 1) {
            return 0;
        }
        
        // 障碍物检查
        if (blocked[startY][startX] == 1) {
            return 0;
        }
        
        return 1;
    }
    
    /**
     * 初始化搜索环境
     */
    private void setup(int startX, int startY, int width, int height, int[] gridData) {
        this.width = width;
        this.height = height;
        
        blocked = new int[this.height][this.width];
        visited = new int[this.height][this.width];
        
        path = new Vector();
        
        this.startX = startX;
        this.startY = startY;
        
        // 构建阻挡地图
        int idx = 0;
        for (int row = 0; row < this.height; row++) {
            for (int col = 0; col < this.width; col++) {
                // gridData must hold at least width*height values in row-major order. Only the
                // value 1 blocks a cell; any other value is open.
                blocked[row][col] = gridData[idx];
                idx++;
            }
        }
        
        search();
    }
    
    // ============ 核心搜索算法 ============
    
    /**
     * 搜索循环
     */
    private void search() {
        level = 1;
        stepsAt[level] = 0;
        // Setting -1 before level 1 makes the first expansion range run from stepsAt[0]+1 to
        // stepsAt[1], which is just the start at index 0.
        stepsAt[level - 1] = -1;
        
        pathX[0] = startX;
        pathY[0] = startY;
        visited[startY][startX] = 1;
        
        while (!found) {
            level++;
            // If the target is unreachable, later levels add nothing and the loop ends at level
            // 1000 with path empty. A start equal to the target ends the same way, because only
            // newly added cells are tested against the target.
            if (level >= 1000) break;
            
            stepsAt[level] = stepsAt[level - 1];
            
            currentStep = stepsAt[level - 2] + 1;
            while (currentStep <= stepsAt[level - 1]) {
                dirIndex = 1;
                while (dirIndex <= dirCount) {
                    // Once found is set, no more cells are added, though the loops still run to
                    // the end of this level.
                    if ((canStep() == 1) && (!found)) {
                        stepsAt[level]++;
                        lastIndex = stepsAt[level];
                        prevIndex[lastIndex] = currentStep;
                        pathDir[lastIndex] = dirIndex;
                        pathX[lastIndex] = startX;
                        pathY[lastIndex] = startY;
                        visited[startY][startX] = 1;
                        if (recordPathIfFound() == 1) {
                            found = true;
                        }
                    }
                    dirIndex++;
                }
                currentStep++;
            }
        }
    }
    
    /**
     * 检查是否到达目标
     */
    private int recordPathIfFound() {
        if (startX == targetX && startY == targetY) {
            // The walk stops at index 0, the start, so the start adds no code. A route that steps
            // up and then right yields "4" followed by "1".
            for (int idx = lastIndex; idx != 0; idx = prevIndex[idx]) {
                path.addElement(String.valueOf(pathDir[idx]));
            }
            return 1;
        } else {
            return 0;
        }
    }
}
