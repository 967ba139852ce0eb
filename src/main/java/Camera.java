import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game camera that manages the screen view, tile map handling, and object spawning.
 * Controls camera movement, map rendering, collision detection, and game objects.
 */
public class Camera
{
    // Camera state constants
    public static final byte STATE_FOLLOW_PLAYER = 0;      // Normal following player
    public static final byte STATE_PAN_TO_TARGET = 1;      // Moving to target (switch activation)
    public static final byte STATE_RETURN_TO_START = 2;    // Returning to original position
    public static final byte STATE_WAIT_AT_TARGET = 3;     // Wait state at target (activation effects)
    public static final byte STATE_SPECIAL_SCROLL_DOWN = 4; // Special stage scrolling downward
    public static final byte STATE_SPECIAL_LOCK_X = 5;     // Special stage x-axis locked to player
    
    // Camera dimensions and positioning
    public static final int VIEW_WIDTH = 240;
    public static final int VIEW_HEIGHT = 320;
    public static final int VIEW_CENTER_X = VIEW_WIDTH >> 1;   // 120
    public static final int VIEW_CENTER_Y = VIEW_HEIGHT >> 1;  // 160
    
    // Camera position variables
    public static int cameraX;          // Current camera X position
    public static int cameraY;          // Current camera Y position
    public static int bgScrollY;        // Background scroll position
    public static int targetX;          // Target X position for panning
    public static int targetY;          // Target Y position for panning
    public static int startX;           // Starting X position
    public static int startY;           // Starting Y position
    public static int cameraFixedX;     // Fixed-point camera X for smooth movement
    public static int cameraFixedY;     // Fixed-point camera Y for smooth movement
    public static int cameraStepX;      // Camera movement step X
    public static int cameraStepY;      // Camera movement step Y
    
    // Map dimension variables
    public static int mapWidth;         // Map width in pixels
    public static int mapHeight;        // Map height in pixels
    
    // Camera state variables
    public static byte cameraState;          // Current camera state
    public static byte cameraSubState;       // Camera sub-state for complex states
    public static int waitTimer;            // Wait timer for state transitions
    
    // Current map index
    public static int mapIndex;
    
    // Switch trigger system
    public static int activeSwitchIndex;    // Index of the active switch
    
    // Monsters and special stage
    public static AnimationSheet monsterSprite; // Monster sprite sheet
    public static Enemy[] monsters;           // Monsters in the level
    public static InputHandler boss;              // Boss of a special stage
    
    // Level data structures
    public static byte[][] towers;           // Tower positions and types
    public static byte[][] switches;         // Switch positions and activation states
    public static byte[][][] fireTraps;      // Fire trap data (position and activation)
    public static byte[][] hiddenTraps;      // Hidden trap data
    public static byte[][] groundSpikes;      // Ground spike data
    public static byte[][] orbs;             // Orb positions and states
    
    // Level object images
    private static Image hiddenTrapImage;      // Hidden trap image
    private static Image fireImage;          // Fire effect image
    private static Image switchImage;        // Switch image
    private static Image towerImage;         // Tower image
    private static Image groundSpikeImage;    // Ground spike image
    private static Image groundSpikeDownImage; // Ground spike down image
    public static Image cloudImage;         // Cloud image for special stages
    
    public static byte[] tileLayerA, tileLayerB, tileFlags;   // Tile map data
    
    // Map visual variables
    public static Image tileset = null;      // Tileset image
    public static int tilesPerRow = 8;    // Tiles per row for tileset
    public static byte tileHeight = 16;       // Tile height in pixels
    public static byte tileWidth = 16;        // Tile width in pixels
    public static byte mapCols;            // Number of columns in map
    public static byte mapRows;            // Number of rows in map
    public static boolean needsRedraw = false; // Redraw flag
    
    // Additional map visual variables
    public static int bufferWidth;          // Buffer width
    public static int bufferHeight;         // Buffer height
    public static int viewWidth;            // View width
    public static int viewHeight;           // View height
    public static int cachedColStart;       // Cached column start
    public static int cachedColEnd;         // Cached column end
    public static int cachedRowStart;       // Cached row start
    public static int cachedRowEnd;         // Cached row end
    
    // Map buffer
    public static Image mapBuffer;        // Map buffer image
    public static Graphics bufferGraphics; // Buffer graphics context
    
    /**
     * Load map by index and its level images.
     * @param mapIndex Map index to load
     */
    public static void loadMap(int mapIndex)
    {
        // Store the map index
        Camera.mapIndex = mapIndex;
        
        // Reset map data
        resetMapData();
        
        // Reset redraw flag
        needsRedraw = true;
        
        // Set initial camera state based on map
        switch(mapIndex)
        {
            // Maps 2 and 6 are special stages; any other index leaves cameraState unchanged.
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                // Normal maps - follow player
                cameraState = STATE_FOLLOW_PLAYER;
                break;
            case 2:
            case 6:
                // Special stage - lock x-axis
                cameraState = STATE_SPECIAL_LOCK_X;
                break;
        }
        
        // Load level-specific images based on map index
        switch(mapIndex)
        {
            // resetMapData has just nulled every image, so these checks always load.
            case 0:
            case 1:
            case 3:
            case 4:
                // Normal level maps
                if(hiddenTrapImage == null)
                    hiddenTrapImage = GameUtils.loadImage("/fuShi.png");
                if(fireImage == null)
                    fireImage = GameUtils.loadImage("/huo.png");
                if(switchImage == null)
                    switchImage = GameUtils.loadImage("/kaiGuan.png");
                if(towerImage == null)
                    towerImage = GameUtils.loadImage("/paoTa.png");
                if(groundSpikeImage == null)
                    groundSpikeImage = GameUtils.loadImage("/diCi0.png");
                if(groundSpikeDownImage == null)
                    groundSpikeDownImage = GameUtils.loadImage("/diCi1.png");
                break;
            case 2:
            case 6:
                // Special stage maps
                if(cloudImage == null)
                    cloudImage = GameUtils.loadImage("/yun.png");
                break;
        }
        
        // Load tileset (always needed for both normal and special maps)
        tileset = GameUtils.loadImage("/map_" + mapIndex + ".png");
    }
    
    /**
     * Start camera pan to target position (used for switch activation)
     * @param targetXWorld World X coordinate to pan to
     * @param targetYWorld World Y coordinate to pan to
     */
    public static final void startCameraPan(int targetXWorld, int targetYWorld)
    {
        // While a pan or return is running, new requests are ignored so that startX and startY
        // keep the original position.
        if(cameraState == STATE_PAN_TO_TARGET || cameraState == STATE_RETURN_TO_START)
            return;
            
        // Calculate target camera position
        if(targetXWorld < VIEW_CENTER_X)
            targetX = 0;
        else if(targetXWorld > mapWidth - VIEW_CENTER_X)
            targetX = mapWidth - VIEW_WIDTH;
        else
            targetX = targetXWorld - VIEW_CENTER_X;
            
        // Same clamping as setCameraCenter: the target is the top-left corner that centres the
        // point, kept inside the map.
        if(targetYWorld < VIEW_HEIGHT / 2)
            targetY = 0;
        else if(targetYWorld > mapHeight - VIEW_HEIGHT / 2)
            targetY = mapHeight - VIEW_HEIGHT;
        else
            targetY = targetYWorld - VIEW_HEIGHT / 2;
        
        // Store current position
        startX = cameraX;
        startY = cameraY;
        
        // Calculate movement step
        cameraFixedX = cameraX << 8;
        cameraFixedY = cameraY << 8;
        
        // Subtraction binds tighter than the shift, so this is (targetX - cameraX) * 16. The extra
        // four bits give sqrt more precision and cancel out in the ratio below.
        int deltaX = targetX - cameraX << 4;
        int deltaY = targetY - cameraY << 4;
        // Map sides come from signed bytes, so a delta is at most 2032 px, or 32512 after scaling.
        // The sum of squares then stays below about 2.12e9 and fits in an int.
        int distance = GameUtils.sqrt(deltaX * deltaX + deltaY * deltaY);
        
        // Each step is the unit direction times 1024 in 8.8 fixed point, so the camera travels
        // about 4 px per frame along the line. Example: a move of (30, 40) px scales to (480,
        // 640), distance 800, steps (614, 819), about 2.4 and 3.2 px per frame. A target equal to
        // the current position gives steps of 0, and the camera is there at once.
        if(distance == 0)
            distance = 1;
        cameraStepX = deltaX * 1024 / distance;
        cameraStepY = deltaY * 1024 / distance;
        
        cameraState = STATE_PAN_TO_TARGET;
    }
    
    /**
     * Start camera return to original position
     */
    public static final void startCameraReturn()
    {
        // This is called from the wait state, so the guard passes there. It only blocks calls made
        // while the camera is travelling.
        if(cameraState == STATE_PAN_TO_TARGET || cameraState == STATE_RETURN_TO_START)
            return;
            
        // Reversing the outbound step retraces the same line. Fixed point restarts from the
        // target, which matches cameraX and cameraY because the outbound pan snapped them there.
        cameraStepX = -cameraStepX;
        cameraStepY = -cameraStepY;
        cameraFixedX = targetX << 8;
        cameraFixedY = targetY << 8;
        cameraState = STATE_RETURN_TO_START;
    }
    
    /**
     * Update camera pan to target
     */
    public static final void stepCameraToTarget()
    {
        // Update position
        cameraFixedX += cameraStepX;
        cameraFixedY += cameraStepY;
        cameraX = cameraFixedX >> 8;
        cameraY = cameraFixedY >> 8;
        
        // Check if reached target
        int reached = 0;
        
        // Check X position
        if((cameraStepX > 0 && cameraX >= targetX) || 
           (cameraStepX < 0 && cameraX <= targetX) ||
           cameraStepX == 0)
        {
            // An axis that arrives first keeps advancing in fixed point but is snapped back every
            // frame. It stays pinned to the target until the other axis arrives.
            cameraX = targetX;
            reached++;
        }
        
        // Check Y position
        if((cameraStepY > 0 && cameraY >= targetY) || 
           (cameraStepY < 0 && cameraY <= targetY) ||
           cameraStepY == 0)
        {
            cameraY = targetY;
            reached++;
        }
        
        // If both X and Y reached, transition to wait state
        if(reached == 2)
        {
            // The 15-frame wait runs in updateSwitchActivation before any fire trap changes.
            cameraState = STATE_WAIT_AT_TARGET;
            waitTimer = 15; // Wait for 15 frames
        }
    }
    
    /**
     * Update camera step back to start
     */
    public static final void stepCameraBack()
    {
        // Update position
        cameraFixedX += cameraStepX;
        cameraFixedY += cameraStepY;
        cameraX = cameraFixedX >> 8;
        cameraY = cameraFixedY >> 8;
        
        // Check if reached start position
        int reached = 0;
        
        // Check X position
        if((cameraStepX > 0 && cameraX >= startX) || 
           (cameraStepX < 0 && cameraX <= startX) ||
           cameraStepX == 0)
        {
            // Same pinning as the outbound pan, against startX and startY.
            cameraX = startX;
            reached++;
        }
        
        // Check Y position
        if((cameraStepY > 0 && cameraY >= startY) || 
           (cameraStepY < 0 && cameraY <= startY) ||
           cameraStepY == 0)
        {
            cameraY = startY;
            reached++;
        }
        
        // If both X and Y reached, return to normal following
        if(reached == 2)
        {
            // Monsters resume updating here, since drawScene only updates them in this state.
            cameraState = STATE_FOLLOW_PLAYER;
        }
    }
    
    /**
     * Update camera following player (normal behavior)
     */
    private static final void followPlayer()
    {
        Tank player = TankWarCanvas.player;
        
        switch(player.facing)
        {
            case 0:
            case 1:
            {
                // Cross axis: for vertical travel (facing 0 or 1), the camera eases 2 px per frame
                // toward centring the player horizontally, and snaps to centre instead of
                // overshooting.
                if(player.x - cameraX > VIEW_CENTER_X)
                {
                    cameraX += 2;
                    if(player.x - cameraX < VIEW_CENTER_X)
                        cameraX = player.x - VIEW_CENTER_X;                  
                }
                else if(player.x - cameraX < VIEW_CENTER_X)
                {
                    cameraX -= 2;
                    if(player.x - cameraX > VIEW_CENTER_X)
                        cameraX = player.x - VIEW_CENTER_X;                  
                }
                
                if(player.facing == 0)
                {
                    // Travel axis: facing 0 holds the player 106 px above the bottom edge, leaving
                    // room ahead, and offset is how far the player is past that line. While
                    // player.state is 1 the camera moves speed + 2 px, or just the remaining
                    // offset; otherwise it moves 2 px. Example: with speed 3, offset 10 moves 5
                    // and offset 4 moves 4.
                    int offset = cameraY + VIEW_HEIGHT - 106 - player.y;
                    
                    if(offset > player.speed + 2)
                        cameraY -= (player.state == 1 ? player.speed + 2 : 2);
                    else if(offset > 0)
                        cameraY -= (player.state == 1 ? offset : 2);
                }
                else // down
                {
                    // Facing 1 mirrors this, holding the player 106 px below the top edge.
                    int offset = player.y - (cameraY + 106);
                    
                    if(offset > player.speed + 2)
                        cameraY += (player.state == 1 ? player.speed + 2 : 2);
                    else if(offset > 0)
                        cameraY += (player.state == 1 ? offset : 2);
                }
            }
            break;
                
            case 2:
            case 3:
            {
                if(player.y - cameraY > VIEW_HEIGHT / 2)
                {
                    cameraY += 2;
                    if(player.y - cameraY < VIEW_HEIGHT / 2)
                        cameraY = player.y - VIEW_HEIGHT / 2;
                }
                else if(player.y - cameraY < VIEW_HEIGHT / 2)
                {
                    cameraY -= 2;
                    if(player.y - cameraY > VIEW_HEIGHT / 2)
                        cameraY = player.y - VIEW_HEIGHT / 2;
                }
                
                if(player.facing == 2)
                {
                    // Facing 2 holds the player 80 px from the right edge, and facing 3 holds it
                    // 80 px from the left edge.
                    int offset = cameraX + VIEW_WIDTH - 80 - player.x;
                    
                    if(offset > player.speed + 2)
                        cameraX -= (player.state == 1 ? player.speed + 2 : 2);
                    else if(offset > 0)
                        cameraX -= (player.state == 1 ? offset : 2);
                }
                else // right
                {
                    int offset = player.x - (cameraX + 80);
                    
                    if(offset > player.speed + 2)
                        cameraX += ((player.state == 1) ? player.speed + 2 : 2);
                    else if(offset > 0)
                        cameraX += (player.state == 1 ? offset : 2);
                }
            }
            break;
        }
        
        // Clamp camera to map bounds
        clampCamera();
    }
    
    /**
     * Clamp camera to map boundaries
     */
    public static final void clampCamera()
    {
        if(cameraX < 0)
            cameraX = 0;
        else if(cameraX > mapWidth - VIEW_WIDTH)
            cameraX = mapWidth - VIEW_WIDTH;
            
        if(cameraY < 0)
            cameraY = 0;
        else if(cameraY > mapHeight - VIEW_HEIGHT)
            cameraY = mapHeight - VIEW_HEIGHT;
    }
    
    /**
     * Set camera position centered on given coordinates
     * @param centerX X coordinate to center on
     * @param centerY Y coordinate to center on
     */
    public static final void setCameraCenter(int centerX, int centerY)
    {
        if(centerX < VIEW_CENTER_X)
            cameraX = 0;
        else if(centerX > mapWidth - VIEW_CENTER_X)
            cameraX = mapWidth - VIEW_WIDTH;
        else
            cameraX = centerX - VIEW_CENTER_X;
            
        if(centerY < VIEW_HEIGHT / 2)
            cameraY = 0;
        else if(centerY > mapHeight - VIEW_HEIGHT / 2)
            cameraY = mapHeight - VIEW_HEIGHT;
        else
            cameraY = centerY - VIEW_HEIGHT / 2;
            
        // Initialize bgScrollY for proper scrolling from the current camera position
        bgScrollY = cameraY;
    }
    
    /**
     * Reset map state
     */
    public static final void resetMapState()
    {
        // Set initial camera state based on map type
        switch(TankWarCanvas.stage)
        {
            case 0:
            case 1:
            case 3:
            case 4:
                // Normal maps - follow player
                cameraState = STATE_FOLLOW_PLAYER;
                break;
            case 2:
                // Special stage - lock x-axis to player
                cameraState = STATE_SPECIAL_LOCK_X;
                break;
            // Other stages keep whatever cameraState they had.
            default:
                break;
        }
        
        // This makes paint refill the buffer for the reset camera position.
        needsRedraw = true;
        
        // Reset switch states
        if(switches != null)
        {
            // These values mirror the initial ones set in loadLevel and must stay in step with
            // them.
            for(int i = 0; i < switches.length; i++)
            {
                switches[i][2] = 1; // Reset to active state
                // Update tile flags for switches
                setTileFlag(switches[i][0], switches[i][1], (byte)3); // Mark as switch tile
            }
        }
        
        // Reset fire traps
        if(fireTraps != null)
        {
            for(int i = 0; i < fireTraps.length; i++)
            {
                for(int k = 0; k < fireTraps[i].length; k++)
                {
                    setTileFlag(fireTraps[i][k][0], fireTraps[i][k][1], (byte)0); // Inactive fire tile
                    fireTraps[i][k][2] = 1; // Reset to active state
                }
            }
        }
        
        // Reset hidden traps
        if(hiddenTraps != null)
        {
            for(int i = 0; i < hiddenTraps.length; i++)
            {
                hiddenTraps[i][2] = -1; // Reset to initial state
                hiddenTraps[i][3] = 7; // Reset state value
            }
        }
        
        // Reset orbs
        if(orbs != null)
        {
            for(int i = 0; i < orbs.length; i++)
            {
                orbs[i][2] = 1; // Reset to active state
            }
        }
        
        // Reset monsters
        if(monsters != null)
        {
            for(int i = 0; i < monsters.length; i++)
            {
                monsters[i].init(true);
            }
        }
        
        // Reset special stage
        if(boss != null)
        {
            boss.reset();
        }
    }
    
    /**
     * Update camera based on player position and camera state
     */
    public static final void updateCamera()
    {
        // Objects update every frame after the camera, in every state, so towers and traps keep
        // running during a switch pan.
        switch(cameraState)
        {
            case STATE_FOLLOW_PLAYER:
                followPlayer();
                break;
            case STATE_PAN_TO_TARGET:
                stepCameraToTarget();
                break;
            case STATE_RETURN_TO_START:
                stepCameraBack();
                break;
            case STATE_WAIT_AT_TARGET:
                updateSwitchActivation();
                break;
            case STATE_SPECIAL_SCROLL_DOWN:
                lockCameraToPlayerXOnSpawn();
                break;
            case STATE_SPECIAL_LOCK_X:
                lockCameraToPlayerX();
                break;
        }
        
        // Update objects based on map
        updateObjects();
    }
    
    /**
     * Keep camera x centred on the player while the special stage scrolls down
     */
    private static void lockCameraToPlayerXOnSpawn()
    {
        // Only x is set here; vertical motion in special stages comes from bgScrollY in paint.
        if(TankWarCanvas.player.x < VIEW_CENTER_X)
            cameraX = 0;
        else if(TankWarCanvas.player.x > mapWidth - VIEW_CENTER_X)
            cameraX = mapWidth - VIEW_WIDTH;
        else
            cameraX = TankWarCanvas.player.x - VIEW_CENTER_X;
    }
    
    /**
     * Lock camera to player position in x-axis for special stages
     */
    private static void lockCameraToPlayerX()
    {
        // Keep camera x-position centred on the player
        if(TankWarCanvas.player.x < VIEW_CENTER_X)
            cameraX = 0;
        else if(TankWarCanvas.player.x > mapWidth - VIEW_CENTER_X)
            cameraX = mapWidth - VIEW_WIDTH;
        else
            cameraX = TankWarCanvas.player.x - VIEW_CENTER_X;
    }
    
    /**
     * Update switch activation system - handles delayed fire trap activation
     */
    private static void updateSwitchActivation()
    {
        // Handle waiting at target
        if(waitTimer > 0)
        {
            waitTimer--;
            return;
        }
        
        // Handle sequential activation of fire traps
        switch(cameraSubState)
        {
            case 0:
                // Activate fire traps with delay
                if((TankWarCanvas.frameCounter % 7) == 0)
                {
                    // One trap of the active switch changes every 7th frame, taking the first
                    // still at flag 1. After the break, n is the index of that trap, so the test
                    // below matches when the last trap has just changed.
                    int n;
                    for(n = 0; n < fireTraps[activeSwitchIndex].length; n++)
                    {
                        if(fireTraps[activeSwitchIndex][n][2] == 1)
                        {
                            // Flag 0 stops drawFireTraps from drawing the trap. Tile type 7
                            // replaces type 0, which isBlockedBetween treats as impassable.
                            fireTraps[activeSwitchIndex][n][2] = 0;
                            setTileFlag(fireTraps[activeSwitchIndex][n][0], fireTraps[activeSwitchIndex][n][1], (byte)7); // Mark as burning
                            break;
                        }
                    }
                    
                    // Check if the last fire trap was just activated
                    if(n == fireTraps[activeSwitchIndex].length - 1)
                    {
                        // All fire traps activated, start return
                        switches[activeSwitchIndex][2] = -1; // Mark switch as used
                        // The return starts in the same frame the last trap changes. -1 marks the
                        // switch used and also stops its frame animation in drawFireTraps.
                        startCameraReturn();
                    }
                }
                break;
        }
    }
    
    /**
     * Set tile flag at specified position
     * @param col Column position
     * @param row Row position
     * @param flag Tile flag to set
     */
    public static final void setTileFlag(int col, int row, byte flag)
    {
        // Each tileFlags byte packs bits 0-2 as the tile type read by getTileType, bit 3 as solid
        // for isSolidAt, bits 4-5 as the transform for tileLayerB and bits 6-7 as the transform
        // for tileLayerA. The 0xF8 mask keeps the upper bits, so flag must be 0..7 or it spills
        // into them. col and row are tile coordinates and are not bounds-checked.
        tileFlags[col + (row * mapCols)] &= 0xF8; // Clear lower 3 bits
        tileFlags[col + (row * mapCols)] |= flag; // Set new flag
    }
    
    /**
     * Get tile type at specified position
     * @param posX X position in pixels
     * @param posY Y position in pixels
     * @return Tile type
     */
    public static final byte getTileType(int posX, int posY)
    {
        // The shift by 4 fixes tiles at 16 px whatever tileWidth holds, and it floors negatives,
        // so x -1 maps to column -1 and counts as off the map.
        int col = posX >> 4;
        int row = posY >> 4;
        
        if(col < 0 || row < 0 || col >= mapCols || row >= mapRows)
            return 1; // Treat out-of-bounds as blocking
            
        return (byte)(tileFlags[col + (row * mapCols)] & 0x07);
    }
    
    /**
     * Reset all map-related data structures
     */
    public static void resetMapData()
    {
        // Clear map data
        mapCols = 0;
        mapRows = 0;
        tileLayerA = null;
        tileLayerB = null;
        tileFlags = null;
        
        // Clear level data
        towers = null;
        switches = null;
        fireTraps = null;
        hiddenTraps = null;
        groundSpikes = null;
        
        // Clear level-specific images
        hiddenTrapImage = null;
        fireImage = null;
        switchImage = null;
        towerImage = null;
        groundSpikeImage = null;
        groundSpikeDownImage = null;
        cloudImage = null;
        
        // Clear monster and special stage data
        monsterSprite = null;
        monsters = null;
        boss = null;
        
        // Force garbage collection
        System.gc();
    }
    
    /**
     * Load map data from file
     * @return true if loading successful
     */
    public static boolean loadMapData()
    {
        boolean success = false;
        
        String resourcePath = "/map_" + mapIndex + ".bin";
        
        
        try
        {
            // A missing resource gives a null stream. The first readByte then throws, and the
            // method returns false.
            InputStream is = "a".getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            
            // File layout: rows and cols as signed bytes, then three row-major planes of rows*cols
            // bytes (index row * mapCols + col): layer A, layer B, flags. A size above 127 reads
            // as negative and fails the array allocation.
            mapRows = dis.readByte();
            mapCols = dis.readByte();
            
            // Map size uses tileWidth and tileHeight, while tile lookups shift by 4; both assume
            // 16.
            mapWidth = mapCols * tileWidth;
            mapHeight = mapRows * tileHeight;
            
            tileLayerA = new byte[mapRows * mapCols];
            tileLayerB = new byte[mapRows * mapCols];
            tileFlags = new byte[mapRows * mapCols];
            
            // Read tile data
            int n = 0;
            
            for(n = 0; n < mapRows * mapCols; n++)
                tileLayerA[n] = dis.readByte();
                
            for(n = 0; n < mapRows * mapCols; n++)
                tileLayerB[n] = dis.readByte();
                
            for(n = 0; n < mapRows * mapCols; n++)
                tileFlags[n] = dis.readByte();
            
            // Clean up resources
            if(is != null) 
            { 
                is.close(); 
                is = null; 
            }
            is = null;
            
            success = true;
            
            // Force garbage collection
            System.gc();
        }
        catch(Exception e)
        {
            success = false;
            e.printStackTrace();
            System.out.println("Map.loadingMapFromNewData err!");
        }
        
        return success;
    }
    
    /**
     * Load level data from file
     */
    public static final void loadLevel()
    {
        // Handle special stages differently
        if(isSpecialState())
        {
            // isSpecialState reads cameraState, so loadMap must already have run for this map.
            boss = new InputHandler(TankWarCanvas.stage);
            return;
        }
        
        if(TankWarCanvas.stage == 5)
            return;
        
        // This needs loadMapData first, because setTileFlag below writes into tileFlags. Layout,
        // all signed bytes in order: tower count then 4 bytes each; switch count then 2 bytes
        // each; per switch, a fire trap count then 2 bytes each; hidden trap count then 2 bytes
        // each; spike count then 4 bytes each; orb count then 2 bytes each; monster count, monster
        // type, then 3 bytes per monster.
        String resourcePath = "/jg_" + mapIndex + ".bin";
        
        // Read errors are swallowed. Arrays built before the failure stay in place, and later ones
        // are not assigned.
        try
        {
            InputStream is = "a".getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            
            // Read towers
            byte n = dis.readByte();	
            towers = new byte[n][4]; // x, y, direction, phase
            
            for(int i = 0; i < n; i++)
            {
                for(int j = 0; j < 4; j++)
                    towers[i][j] = dis.readByte();
            }
            
            // Read switches
            byte m = dis.readByte();
            
            // fireTraps holds one group per switch at the same index. checkSwitchTrigger pans to
            // fireTraps[i][1], so each switch needs at least two fire traps.
            fireTraps = new byte[m][][];
            switches = new byte[m][3]; // x, y, flag(1/0)
            
            for(int i = 0; i < m; i++)
            {
                // Initialize switch
                for(int j = 0; j < 2; j++)
                    switches[i][j] = dis.readByte();
                    
                switches[i][2] = 1; // active state
                setTileFlag(switches[i][0], switches[i][1], (byte)3); // Mark as switch tile
            }
            
            // Read fire traps
            for(int i = 0; i < fireTraps.length; i++)
            {
                byte n_fires = dis.readByte();
                
                fireTraps[i] = new byte[n_fires][3]; // x, y, flag(1/0)
                for(int j = 0; j < n_fires; j++)
                {
                    for(int k = 0; k < 2; k++)
                        fireTraps[i][j][k] = dis.readByte();
                    
                    fireTraps[i][j][2] = 1; // active state
                    setTileFlag(fireTraps[i][j][0], fireTraps[i][j][1], (byte)0); // Inactive fire tile
                }
            }
            
            // Read hidden traps
            byte n_hiddens = dis.readByte();	
            hiddenTraps = new byte[n_hiddens][4]; // x, y, timer, cycles
            for(int i = 0; i < n_hiddens; i++)
            {
                for(int j = 0; j < 2; j++)
                    hiddenTraps[i][j] = dis.readByte();
                
                hiddenTraps[i][2] = -1; // Initial state
                hiddenTraps[i][3] = 7; // State value
            }
            
            // Read ground spikes
            byte n_spikes = dis.readByte();
            groundSpikes = new byte[n_spikes][4]; // x, y, height, move
            
            for(int i = 0; i < n_spikes; i++)
            {
                for(int j = 0; j < 4; j++)
                    groundSpikes[i][j] = dis.readByte();
            }
            
            // Read orbs
            byte n_orbs = dis.readByte();
            orbs = new byte[n_orbs][3]; // x, y, state
            for(int i = 0; i < n_orbs; i++)
            {
                for(int j = 0; j < 2; j++)
                    orbs[i][j] = dis.readByte();
                
                orbs[i][2] = 1; // Active state
            }
            
            // Read monster data
            byte n_monsters = dis.readByte();
            byte monsterType = dis.readByte();
            
            // Load monster sprite
            monsterSprite = new AnimationSheet("/mon_" + monsterType + ".png", 
                                              "/mon_" + monsterType + ".bin");
            
            monsters = new Enemy[n_monsters];
            for(byte q = 0; q < n_monsters; q++)
            {
                byte px = dis.readByte();
                byte py = dis.readByte();
                byte flag = dis.readByte();
                monsters[q] = new Enemy(monsterType, 0, px, py, monsterSprite, flag);
            }
            
            // Clean up
            if(is != null)
            {
                is.close();
                is = null;
            }
            is = null;
        }
        catch(Exception e)
        {
            // Handle error silently
        }
    }
    
    /**
     * Update all objects
     */
    public static void updateObjects()
    {
        // Handle special stage updates
        if(isSpecialState())
        {
            // Special handling keys off cameraState, not the stage number.
            boss.update();
            return;
        }
        
        // Stage 5 has no map objects
        if(TankWarCanvas.stage == 5)
            return;
        
        updateTowers();
        updateGroundSpikes();
        checkSwitchTrigger();
        updateHiddenTraps();
        
        // Sort monsters by y position for correct drawing order
        sortMonsters();
    }
    
    /**
     * Sort monsters by y position for proper drawing order
     */
    public static void sortMonsters()
    {
        // This swap sort orders by descending y. monsters must not be null; an empty array skips
        // the loop.
        for(int i = 0; i < monsters.length - 1; i++)
        {
            for(int j = i + 1; j < monsters.length; j++)
            {
                if(monsters[i].y < monsters[j].y)
                {
                    Enemy temp = monsters[i];
                    monsters[i] = monsters[j];
                    monsters[j] = temp;
                }
            }
        }
    }
    
    /**
     * Update towers - handles projectile spawning
     */
    private static void updateTowers()
    {
        for(int i = 0; i < towers.length; i++)
        {
            // Field 3 is a countdown that fires at 0 and reloads to 35, so each tower shoots once
            // every 36 frames. The reload comes before the view check, so off-screen towers keep
            // their rhythm without firing.
            if(towers[i][3] == 0)
            {
                // Reset fire cooldown
                towers[i][3] = 35;
                
                // Check if tower is outside view
                if(isTileOutsideView(towers[i][0], towers[i][1]))
                    continue;
                    
                // Spawn tower bullet
                int spawnPos = getSpawnPosition(towers[i][2], towers[i][0], towers[i][1]);
                Projectile bullet = new Projectile((byte)4, spawnPos >> 16, spawnPos & 0xFFFF, towers[i][2], 15, true, 20);
                bullet.setAxisVelocity(bullet.lookupValue((byte)3), towers[i][2]);
                Actor.addEnemyShot(bullet);
                
                // Spawn effect
                TankWarCanvas.addEffect((byte)1, spawnPos >> 16, spawnPos & 0xFFFF, towers[i][2]);
            }
            else
                towers[i][3]--;				
        }
    }
    
    /**
     * Check for switch trigger
     */
    private static void checkSwitchTrigger()
    {
        // Check for switch trigger by player; a switch stepped on while the camera is away for
        // another one waits until the camera follows the player again.
        if(cameraState != STATE_FOLLOW_PLAYER || getTileType(TankWarCanvas.player.x, TankWarCanvas.player.y) != 3)
            return;
            
        // Type 3 under the player is a cheap filter. A triggered switch becomes type 7, so it
        // cannot trigger again.
        for(int i = 0; i < switches.length; i++)
        {
            if(switches[i][2] != -1 && 
               (TankWarCanvas.player.x >> 4) == switches[i][0] && 
               (TankWarCanvas.player.y >> 4) == switches[i][1])
            {
                // Switch triggered - start camera pan
                activeSwitchIndex = i;
                cameraSubState = 0;
                
                // Start camera pan to the switch's second fire trap
                int targetX = fireTraps[i][1][0] << 4;  // Convert to world coordinates
                int targetY = fireTraps[i][1][1] << 4;  // Convert to world coordinates
                
                // The local targetX and targetY shadow the fields; startCameraPan turns the point
                // into the clamped field values.
                startCameraPan(targetX, targetY);
                
                // Mark switch as triggered
                setTileFlag(switches[i][0], switches[i][1], (byte)7);
                break;
            }
        }
    }
    
    /**
     * Update hidden traps - handles appearance and animation
     */
    private static void updateHiddenTraps()
    {
        boolean mayTrigger = true;
        
        // Fields 0 and 1 are the tile position, and field 2 is a countdown that stays -1 until the
        // player first overlaps. Field 3 is the cycle length, and -2 there means the trap is gone.
        // mayTrigger lets only one untriggered trap start per update.
        for(int i = 0; i < hiddenTraps.length; i++)
        {
            if(hiddenTraps[i][3] == -2) // Already disappeared
                continue;
                
            if(hiddenTraps[i][3] <= 0) // Time to disappear
            {
                TankWarCanvas.addEffect((byte)0, ((hiddenTraps[i][0] + 1) << 4), ((hiddenTraps[i][1] + 2) << 4), 1);
                hiddenTraps[i][3] = -2;
                
                // Check collision with player
                if(TankWarCanvas.player.action != 4 && 
                   TankWarCanvas.player.collidesWith((hiddenTraps[i][0] << 4), (hiddenTraps[i][1] << 4), 32, 32))
                {
                    // Collapse kills only if the player still overlaps the 32x32 area and
                    // player.action is not 4.
                    TankWarCanvas.player.health = 0;
                    TankWarCanvas.player.setState(5, TankWarCanvas.player.facing, false);
                }
            }
            else // Still visible
            {
                if(hiddenTraps[i][2] == -1) // Not yet triggered
                {
                    // Check if player is near
                    if(mayTrigger && TankWarCanvas.player.collidesWith((hiddenTraps[i][0] << 4), (hiddenTraps[i][1] << 4), 32, 32))
                    {
                        mayTrigger = false;
                        hiddenTraps[i][2] = hiddenTraps[i][3];
                    }
                }
                else if(hiddenTraps[i][2] == 0) // Cycle complete
                {
                    // Each finished cycle shortens the next by 2, so from 7 the cycles run 7, 5, 3
                    // and 1. The next step takes field 3 to -1, and the trap collapses on the
                    // following frame, 21 frames after it was triggered.
                    hiddenTraps[i][3] -= 2;
                    hiddenTraps[i][2] = hiddenTraps[i][3];
                }
                else // Continue animation
                    hiddenTraps[i][2]--;
            }
        }
    }
    
    /**
     * Update ground spikes - handles rising/falling animation
     */
    private static void updateGroundSpikes()
    {
        for(int i = 0; i < groundSpikes.length; i++)
        {
            // Field 2 is height and field 3 is direction. Height climbs 5 per frame to a cap of
            // 29, then falls 5 per frame until it drops below -60, then rises again. Heights at or
            // below 0 are neither drawn nor harmful, so that stretch is the retracted pause. From
            // 29 it takes 6 frames to reach -1 and 12 more to reach -61.
            if(groundSpikes[i][3] > 0) // Rising
            {
                groundSpikes[i][2] += 5;
                if(groundSpikes[i][2] >= 29)
                {
                    groundSpikes[i][2] = 29;
                    groundSpikes[i][3] = -1;
                }
            }
            else // Falling
            {
                groundSpikes[i][2] -= 5;
                if(groundSpikes[i][2] < -60)
                    groundSpikes[i][3] = 1;
            }
            
            // Check collision with player
            if(groundSpikes[i][2] > 0 && 
               TankWarCanvas.player.action != 4 && 
               TankWarCanvas.player.collidesWith((groundSpikes[i][0] << 4), (groundSpikes[i][1] << 4), tileWidth, tileHeight))
            {
                // Damage repeats on every frame a raised spike overlaps the player.
                TankWarCanvas.player.takeDamage(10);
            }
        }
    }
    
    /**
     * Draw hidden traps
     */
    private static final void drawHiddenTraps()
    {
        for(int i = 0; i < hiddenTraps.length; i++)
        {
            if(hiddenTraps[i][3] == -2 || 
               isRectOutsideView((hiddenTraps[i][0] << 4), (hiddenTraps[i][1] << 4), tileWidth << 1, tileWidth << 1))
                continue;
                
            // Countdown 0 marks the end of a cycle and selects the second 16 px strip. One strip
            // is drawn twice, the right copy mirrored.
            if(hiddenTraps[i][2] == 0)
            {
                TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, hiddenTrapImage, tileWidth, 0, tileWidth, tileWidth << 1, Sprite.TRANS_NONE, ((hiddenTraps[i][0] << 4) - cameraX), ((hiddenTraps[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
                TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, hiddenTrapImage, tileWidth, 0, tileWidth, tileWidth << 1, Sprite.TRANS_MIRROR, ((hiddenTraps[i][0] << 4) - cameraX + tileWidth), ((hiddenTraps[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, hiddenTrapImage, 0, 0, tileWidth, tileWidth << 1, Sprite.TRANS_NONE, ((hiddenTraps[i][0] << 4) - cameraX), ((hiddenTraps[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
                TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, hiddenTrapImage, 0, 0, tileWidth, tileWidth << 1, Sprite.TRANS_MIRROR, ((hiddenTraps[i][0] << 4) - cameraX + tileWidth), ((hiddenTraps[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Draw ground spikes
     */
    private static final void drawGroundSpikes()
    {
        for(int i = 0; i < groundSpikes.length; i++)
        {
            if(isTileOutsideView(groundSpikes[i][0], groundSpikes[i][1]))
                continue;
                
            TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, groundSpikeImage, 0, 0, tileWidth >> 1, tileWidth, Sprite.TRANS_NONE, ((groundSpikes[i][0] << 4) - cameraX), ((groundSpikes[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
            TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, groundSpikeImage, 0, 0, tileWidth >> 1, tileWidth, Sprite.TRANS_MIRROR, ((groundSpikes[i][0] << 4) - cameraX + (tileWidth >> 1)), ((groundSpikes[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
            
            if(groundSpikes[i][2] <= 0)
                continue;
                
            // The shaft is clipped to the current height, with its bottom fixed 4 px above the
            // tile's lower edge, so it grows upward. Example: row 5 with height 29 clips world y
            // 63 to 92, and 3 px in from the tile's left edge.
            int shaftX = (groundSpikes[i][0] << 4) + 3 - cameraX;
            int shaftY = ((groundSpikes[i][1] + 1) << 4) - groundSpikes[i][2] - 4 - cameraY;
            TankWarCanvas.screenGraphics.setClip(shaftX, shaftY, 10, groundSpikes[i][2]);
            TankWarCanvas.screenGraphics.drawImage(groundSpikeDownImage, shaftX, shaftY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draw towers
     */
    private static final void drawTowers()
    {
        int transform = Sprite.TRANS_NONE;
        int x = 0;
        int y = 0;
        
        for(int i = 0; i < towers.length; i++)
        {
            transform = Sprite.TRANS_NONE;
            if(isRectOutsideView((towers[i][0] << 4), (towers[i][1] << 4), 32, 32))
                continue;
                
            // Direction 2 draws mirrored; every other direction uses the image as is.
            switch(towers[i][2])
            {
                case 2:
                    transform = Sprite.TRANS_MIRROR;
                    break;
                case 3:
                    y = 0;
                    break;
            }
            
            // The second 32 px frame shows for phases 31..35, the first five frames after a shot.
            x = towers[i][3] > 30 ? 32 : 0;
            TankWarCanvas.drawRotatedImage(TankWarCanvas.screenGraphics, towerImage, x, y, 32, 32, transform, ((towers[i][0] << 4) - cameraX), ((towers[i][1] << 4) - cameraY), Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draw switches and their fire traps
     */
    private static final void drawFireTraps()
    {
        for(int i = fireTraps.length - 1; i >= 0; i--)
        {
            int switchX = ((switches[i][0] << 4) - cameraX);
            int switchY = ((switches[i][1] << 4) - cameraY);
            TankWarCanvas.screenGraphics.setClip(switchX, switchY, tileWidth, tileWidth);
            
            // Field 2 of a switch is -1 once it is used. Otherwise it doubles as the frame index
            // into sequence 8 and advances only while on screen. The used image is shifted left
            // one tile inside the tile clip so that its second frame shows.
            if(switches[i][2] == -1)
            {
                // Used switch: second frame of the switch image
                if(!isTileOutsideView(switches[i][0], switches[i][1]))
                    TankWarCanvas.screenGraphics.drawImage(switchImage, (switches[i][0] << 4) - cameraX - tileWidth, (switches[i][1] << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if(!isTileOutsideView(switches[i][0], switches[i][1]))
                {
                    TankWarCanvas.screenGraphics.drawImage(switchImage, (switches[i][0] << 4) - cameraX, (switches[i][1] << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
                    switches[i][2]++;
                    if(switches[i][2] >= TankWarCanvas.resSheet.sequences[8].length)
                        switches[i][2] = 0;
                    TankWarCanvas.resSheet.drawSequence(TankWarCanvas.screenGraphics, 1, (switches[i][0] << 4) - cameraX + tileWidth / 2, (switches[i][1] << 4) - cameraY, (byte)8, switches[i][2]);
                }
                
                for(int k = fireTraps[i].length - 1; k >= 0; k--)
                {
                    if(isTileOutsideView(fireTraps[i][k][0], fireTraps[i][k][1]) || fireTraps[i][k][2] != 1)
                        continue;
                    
                    int fireX = (fireTraps[i][k][0] << 4) - cameraX;
                    int fireY = (fireTraps[i][k][1] << 4) - cameraY;
                    // fireImage holds two frames side by side. The clip shows one half and frameX
                    // picks which one.
                    TankWarCanvas.screenGraphics.setClip(fireX, fireY, fireImage.getWidth() >> 1, fireImage.getHeight());
                    
                    // Neighbouring fires alternate between the two frames
                    int frameX;
                    if(k % 2 == 0)
                        frameX = TankWarCanvas.animPhase ? 0 : fireImage.getWidth() >> 1;
                    else
                        frameX = TankWarCanvas.animPhase ? fireImage.getWidth() >> 1 : 0;
                    
                    TankWarCanvas.screenGraphics.drawImage(fireImage, fireX - frameX, fireY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Update orbs - handles drawing, collection and animation
     */
    private static final void updateOrbs()
    {
        for(int i = orbs.length - 1; i >= 0; i--)
        {
            // Field 2 at 0 or above is the frame of sequence 13. A collected orb is set to -128
            // and counts up only on frames where animPhase is set, so it reappears at frame 0
            // after 128 such frames.
            if(orbs[i][2] < 0)
            {
                if(TankWarCanvas.animPhase)
                    orbs[i][2]++;
                continue;
            }
            
            if(isTileOutsideView(orbs[i][0], orbs[i][1]))
                continue;
                
            TankWarCanvas.resSheet.drawSequence(TankWarCanvas.screenGraphics, 1, ((orbs[i][0] + 1) << 4) - cameraX, ((orbs[i][1] + 1) << 4) - cameraY, (byte)13, orbs[i][2]);
            orbs[i][2]++;
            if(orbs[i][2] >= TankWarCanvas.resSheet.sequences[13].length)
                orbs[i][2] = 0;
            // Pickup is only tested while the orb is on screen. This runs from drawScene, so
            // collection happens in the draw pass.
            if(TankWarCanvas.player.collidesWith((orbs[i][0] << 4), (orbs[i][1] << 4), tileWidth, tileHeight))
            {
                orbs[i][2] = -128;
                TankWarCanvas.player.setAction((byte)GameUtils.randomInt(9, 11));
            }
        }
    }
    
    /**
     * Main scene drawing method - handles all rendering based on level
     */
    public static final void drawScene()
    {
        // Handle special stage rendering
        if(isSpecialState())
        {
            boss.draw();
            Actor.updateAll();
            TankWarCanvas.player.draw();
            return;
        }
        
        // Stage 5 draws only the player
        if(TankWarCanvas.stage == 5)
        {
            TankWarCanvas.player.draw();
            return;
        }
        
        // Draw level objects
        drawHiddenTraps();
        drawTowers();
        drawGroundSpikes();
        drawFireTraps();
        updateOrbs();
        Actor.updateAll();
        
        // Draw monsters, drawing the player between them by y position
        boolean playerDrawn = false;
        // sortMonsters leaves the array in descending y, so walking it backwards draws from top to
        // bottom. The player is drawn just before the first monster below it.
        for(int i = monsters.length - 1; i >= 0; i--)
        {
            if(!playerDrawn && TankWarCanvas.player.y < monsters[i].y)
            {
                TankWarCanvas.player.draw();
                playerDrawn = true;
            }
            
            monsters[i].render(TankWarCanvas.screenGraphics);
            // Monsters freeze during camera pans and while player.action is 11, except dead ones,
            // which keep updating.
            if(cameraState == STATE_FOLLOW_PLAYER && (TankWarCanvas.player.action != 11 || monsters[i].health <= 0))
                monsters[i].updateLogic();
        }
        
        if(!playerDrawn)
            TankWarCanvas.player.draw();
    }
    
    /**
     * Get spawn position for projectile based on tower direction
     * @param direction Tower direction constant
     * @param col Column position
     * @param row Row position
     * @return Packed spawn position coordinates
     */
    public static final int getSpawnPosition(int direction, int col, int row)
    {
        int posX = 0;
        int posY = 0;
        // Only directions 2 and 3 are handled; any other direction yields (0, 0). The +32 on the
        // right side spans the tower's two-tile width.
        switch(direction)
        {
            case 2: // left
                posX = (col << 4) - 1;
                posY = (row << 4) + 6;
                break;
            case 3: // right
                posX = (col << 4) + 32 + 1;
                posY = (row << 4) + 6;
                break;
            default:
                break;
        }
        // x goes into the high 16 bits and y into the low 16, unpacked with >> 16 and & 0xFFFF. A
        // negative x survives because >> 16 is arithmetic, but y must stay within 0..65535.
        // Example: col 3, row 2 facing right gives x 81, y 38, packed as 5308454.
        return (posX << 16) + posY;
    }
    
    /**
     * Draw tile background layer
     */
    public static void drawTileBackground()
    {
        // No tile background for special stages
        if(isSpecialState())
        {
            return;
        }
        
        // Calculate visible tile range
        int startCol = cameraX / tileWidth;
        // The +1 covers the partial tile at the far edge when the camera is not tile-aligned.
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = cameraY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
        
        // Clamp to map boundaries

        if(endCol > mapCols - 1) endCol = mapCols - 1;
        if(endRow > mapRows - 1) endRow = mapRows - 1;
        
        // Draw visible tiles
        Graphics g = TankWarCanvas.screenGraphics;
        
        int tileY = 0;
        // Example: cameraX 37 gives startCol 2, with the first column drawn at x -5.
        int tileX = (cameraX % tileWidth) == 0 ? 0 : -(cameraX % tileWidth);
        int n = 0;
        
        for(int i = startCol; i <= endCol; i++)
        {
            tileY = (cameraY % tileHeight) == 0 ? 0 : -(cameraY % tileHeight);
            for(int j = startRow; j <= endRow; j++)
            {
                // Layer B is drawn straight to the screen every frame, over the buffered layer A,
                // and takes its transform from flag bits 4-5. u is the tileset row offset and v
                // the column offset.
                n = tileLayerB[j * mapCols + i];
                g.setClip(tileX, tileY, tileWidth, tileHeight);
                if(n >= 0)
                {
                    byte type = tileFlags[j * mapCols + i];
                    int u = (n / tilesPerRow) * tileHeight;
                    int v = (n % tilesPerRow) * tileWidth;
                    
                    if((type & 0x30) == 0)
                    {
                        // Normal tile
                        g.drawImage(tileset, 
                                   tileX - v, tileY - u, 
                                   Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // Rotated tile
                        int transform = Sprite.TRANS_NONE;
                        switch(type & 0x30)
                        {
                            case 0x10:
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                break;
                            case 0x20:
                                transform = Sprite.TRANS_MIRROR;
                                break;
                            case 0x30:
                                transform = Sprite.TRANS_ROT180;
                                break;
                        }
                        
                        TankWarCanvas.drawRotatedImage(g, tileset, v, u, 
                                                     tileWidth, tileHeight, transform, 
                                                     tileX, tileY, 
                                                     Graphics.TOP | Graphics.LEFT);
                    }
                }
                tileY += tileHeight;
            }
            
            tileX += tileWidth;
        }
    }
    
    /**
     * Draw the map layer through the scrolling buffer
     */
    public static void paint()
    {
        // Handle special stage rendering
        if(isSpecialState())
        {
            if(needsRedraw)
            {
                // The whole special-stage map is drawn once into the ring buffer, so it is only
                // intact if it fits within bufferWidth x bufferHeight.
                needsRedraw = false;
                
                // Draw complete map to buffer
                drawTileRegion(bufferGraphics, 0, 0, mapCols, mapRows);
            }
            
            // The clip is larger than the 240x320 view, so the whole screen stays open.
            TankWarCanvas.screenGraphics.setClip(0, 0, 300, 400);
            
            switch(cameraState)
            {
                case STATE_SPECIAL_SCROLL_DOWN:
                    // Scroll downward for special stage
                    bgScrollY--;
                    // bgScrollY moves up the map 1 px per frame, so the image slides down the
                    // screen; it wraps to mapHeight once it goes below 0.
                    if(bgScrollY < 0) bgScrollY = mapHeight;
                    
                    // When less than a screen of map remains below bgScrollY, a second copy is
                    // drawn right after the map's end. Example: mapHeight 640 and bgScrollY 400
                    // leave 240 px, so the copy starts at screen y 240.
                    if((mapHeight - bgScrollY) > VIEW_HEIGHT)
                        TankWarCanvas.screenGraphics.drawImage(mapBuffer, -cameraX, -bgScrollY, Graphics.TOP | Graphics.LEFT);
                    else
                    {
                        TankWarCanvas.screenGraphics.drawImage(mapBuffer, -cameraX, -bgScrollY, Graphics.TOP | Graphics.LEFT);
                        TankWarCanvas.screenGraphics.drawImage(mapBuffer, -cameraX, mapHeight - bgScrollY, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                    
                case STATE_SPECIAL_LOCK_X:
                    TankWarCanvas.screenGraphics.drawImage(mapBuffer, -cameraX, -bgScrollY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            return;
        }
        
        // Handle normal gameplay level rendering
        // Calculate visible tile range
        int startCol = cameraX / tileWidth;
        int endCol = startCol + viewWidth / tileWidth + 1;
        int startRow = cameraY / tileHeight;
        int endRow = startRow + viewHeight / tileHeight + 1;
           
        // Redraw entire region if needed
        if(needsRedraw)
        {
            // After a map load or reset, the visible range is refilled and the cached bounds start
            // over from it.
            needsRedraw = false;
            
            // Redraw the visible region into the buffer
            drawTileRegion(bufferGraphics, startCol, startRow, endCol, endRow);
            
            // Cache position
            cachedColStart = startCol;
            cachedColEnd = endCol;
            cachedRowStart = startRow;
            cachedRowEnd = endRow;
        }
        
        // Handle horizontal movement
        if(cachedColStart != startCol)
        {
            // Only newly exposed columns are drawn, and their ring slots are the ones that held
            // the columns that scrolled out. Rows here use the new startRow..endRow. The vertical
            // pass below then fills new rows across the new column range, so diagonal moves are
            // covered.
            int firstCol = 0;
            int lastCol = 0;
            if(cachedColStart < startCol)
            {
                firstCol = cachedColEnd + 1;
                lastCol = endCol;
            }
            else
            {
                firstCol = startCol;
                lastCol = cachedColStart - 1;
            }
            
            drawTileRegion(bufferGraphics, firstCol, startRow, lastCol, endRow);
            
            cachedColStart = startCol;
            cachedColEnd = endCol;
        }
        
        // Handle vertical movement
        if(cachedRowStart != startRow)
        {
            int firstRow = 0;
            int lastRow = 0;
            if(cachedRowStart < startRow)
            {
                firstRow = cachedRowEnd + 1;
                lastRow = endRow;
            }
            else
            {
                firstRow = startRow;
                lastRow = cachedRowStart - 1;
            }
            
            drawTileRegion(bufferGraphics, startCol, firstRow, endCol, lastRow);
            
            cachedRowStart = startRow;
            cachedRowEnd = endRow;
        }
           
        // Calculate source position in buffer
        int srcX = cameraX % bufferWidth;
        int srcY = cameraY % bufferHeight;
        int dstX = (cameraX + viewWidth) % bufferWidth;
        int dstY = (cameraY + viewHeight) % bufferHeight;
        
        // Draw buffer to screen (handles wrapping)
        // dstX can never equal srcX because the view is narrower than the buffer. dstX > srcX
        // means the view lies in one piece.
        if(dstX > srcX)
        {
            // No wrapping needed
            if(dstY > srcY)
            {
                drawBufferRegion(true, srcX, srcY, viewWidth, viewHeight, 0, 0);
            }
            else // Vertical wrapping
            {
                drawBufferRegion(true, srcX, srcY, viewWidth, viewHeight - dstY, 0, 0);
                drawBufferRegion(true, srcX, 0, viewWidth, dstY, 0, viewHeight - dstY);
            }
        }
        else // Horizontal wrapping
        {
            if(dstY > srcY) // No vertical wrapping
            {
                drawBufferRegion(true, srcX, srcY, viewWidth - dstX, viewHeight, 0, 0);
                drawBufferRegion(true, 0, srcY, dstX, viewHeight, viewWidth - dstX, 0);
            }
            else // Both horizontal and vertical wrapping
            {
                drawBufferRegion(true, srcX, srcY, viewWidth - dstX, viewHeight - dstY, 0, 0);
                drawBufferRegion(true, srcX, 0, viewWidth - dstX, dstY, 0, viewHeight - dstY);
                drawBufferRegion(true, 0, srcY, dstX, viewHeight - dstY, viewWidth - dstX, 0);
                drawBufferRegion(true, 0, 0, dstX, dstY, viewWidth - dstX, viewHeight - dstY);
            }
        }
    }
    
    /**
     * Draw tile region to buffer
     */
    public static void drawTileRegion(Graphics g, int col1, int row1, int col2, int row2)
    {
        // Calculate drawing positions
        int y = (row1 * tileHeight) % bufferHeight;
        
        // Clamp to map boundaries
        if(col2 > mapCols - 1) col2 = mapCols - 1;
        // Only the upper ends are clamped, so col1 and row1 must not be negative.
        if(row2 > mapRows - 1) row2 = mapRows - 1;
           
        for(int row = row1; row <= row2; row++)
        {
            // A column's slot is its map x modulo bufferWidth, which matches srcX in paint.
            int x = (col1 * tileWidth) % bufferWidth;
            for(int col = col1; col <= col2; col++)
            {
                int tile = tileLayerA[row * mapCols + col];
                g.setClip(x, y, tileWidth, tileHeight);
                g.clipRect(x, y, tileWidth, tileHeight);
                if(tile >= 0)
                {
                    byte flags = tileFlags[row * mapCols + col];
                    int srcY = (tile / tilesPerRow) * tileHeight;
                    int srcX = (tile % tilesPerRow) * tileWidth;
                    
                    // Layer A takes its transform from bits 6-7. The rotated path passes tileWidth
                    // as the height, so tiles must be square.
                    if((flags & 0xC0) == 0)
                    {
                        // No rotation
                        g.drawImage(tileset, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        // Apply rotation
                        int transform = Sprite.TRANS_NONE;
                        switch(flags & 0xC0)
                        {
                            case 0x40:
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                break;
                            case 0x80:
                                transform = Sprite.TRANS_MIRROR;
                                break;
                            case 0xC0:
                                transform = Sprite.TRANS_ROT180;
                                break;
                        }
                        
                        TankWarCanvas.drawRotatedImage(g, tileset, srcX, srcY, tileWidth, tileWidth, transform, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                
                // Move to next column (cyclic)
                x += tileWidth;
                if(x >= bufferWidth)
                    x -= bufferWidth;
            }
            
            // Move to next row (cyclic)
            y += tileHeight;
            if(y >= bufferHeight)
                y -= bufferHeight;
        }
    }
    
    /**
     * Draw buffer region to screen
     */
    public static void drawBufferRegion(boolean useClip, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        TankWarCanvas.screenGraphics.setClip(destX, destY, width, height);
        TankWarCanvas.screenGraphics.clipRect(destX, destY, width, height);
        TankWarCanvas.screenGraphics.drawImage(mapBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Initialize map buffer
     */
    public static void initBuffer()
    {
        try
        {
            // Calculate view size
            viewWidth = VIEW_WIDTH;
            viewHeight = VIEW_HEIGHT;
            
            // Calculate buffer size (with padding)
            bufferWidth = viewWidth + (tileWidth << 1);
            // The buffer is viewWidth/16 + 2 tiles wide and viewHeight/16 + 2 tiles high, exactly
            // the startCol..endCol and startRow..endRow spans that paint keeps. 240x320 gives
            // 272x352, or 17 by 22 tiles. Both sizes must stay multiples of the tile size, or tile
            // slots and the camera wrap would disagree. Width is not rounded down, which relies on
            // 240 being a multiple of 16.
            bufferHeight = (viewHeight / tileWidth) * tileWidth + (tileWidth << 1);
            
            // Create buffer image
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = mapBuffer.getGraphics();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.out.println("Map.getMapInstance err!");
        }
    }
    
    /**
     * Check if coordinates are outside view
     */
    public static boolean isOutsideView(int x, int y)
    {
        return !(x >= cameraX && y >= cameraY && x <= cameraX + viewWidth && y <= cameraY + viewHeight);
    }
    
    /**
     * Check if tile is outside view
     */
    public static boolean isTileOutsideView(int col, int row)
    {
        // The test is inclusive at both ends, so the partly visible column and row at the far
        // edges count as in view.
        return !(col >= (cameraX >> 4) && row >= (cameraY >> 4) && col <= ((cameraX + viewWidth) >> 4) && row <= ((cameraY + viewHeight) >> 4));
    }
    
    /**
     * Check if rectangle is outside view
     */
    public static boolean isRectOutsideView(int x, int y, int w, int h)
    {
        // Subtracting w and h lets a rectangle whose top-left corner is past the left or top edge
        // still count as visible while part of it can overlap the view.
        return !(x >= cameraX - w && y >= cameraY - h && x <= cameraX + viewWidth && y <= cameraY + viewHeight);
    }
    
    /**
     * Check if box is outside view
     */
    public static boolean isBoxOutsideView(int[] box)
    {
        return !(box[0] >= cameraX - box[2] && box[1] >= cameraY - box[3] && box[0] <= cameraX + viewWidth && box[1] <= cameraY + viewHeight);
    }
    
    /**
     * Check if position is blocked
     */
    public static boolean isSolidAt(int x, int y)
    {
        // Convert to tile coordinates
        int col = x >> 4;
        int row = y >> 4;
        
        // Check bounds
        if(col < 0 || row < 0 || col >= mapCols || row >= mapRows)
            return true;
            
        // Solid is bit 3 alone, independent of the type bits.
        return (tileFlags[col + (row * mapCols)] & 0x08) != 0;
    }
    
    /**
     * Check if two boxes collide based on type
     */
    public static boolean hitsRect(int[] box1, int[] box2, int direction)
    {
        // Handle special stage collision
        if(isSpecialState())
        {
            // In special stages the screen edge is the wall. Any box1 outside the view counts as a
            // hit, and box2 and direction are ignored.
            return isBoxOutsideView(box1);
        }
        
        // Check collision based on direction
        switch(direction)
        {
            // Boxes are {x, y, width, height}. Each point is checked from box1 to box2, using the
            // two corners on the leading edge; up (0) uses both top corners.
            case 0: // Up direction
                if(isBlockedBetween(box1[0], box1[1], box2[0], box2[1])) return true;
                if(isBlockedBetween(box1[0] + box1[2], box1[1], box2[0] + box2[2], box2[1])) return true;
                break;
                
            case 1: // Down direction
                if(isBlockedBetween(box1[0], box1[1] + box1[3], box2[0], box2[1] + box2[3])) return true;
                if(isBlockedBetween(box1[0] + box1[2], box1[1] + box1[3], box2[0] + box2[2], box2[1] + box2[3])) return true;
                break;
                
            case 2: // Left direction
                if(isBlockedBetween(box1[0], box1[1], box2[0], box2[1])) return true;
                if(isBlockedBetween(box1[0], box1[1] + box1[3], box2[0], box2[1] + box2[3])) return true;
                break;
                
            case 3: // Right direction
                if(isBlockedBetween(box1[0] + box1[2], box1[1], box2[0] + box2[2], box2[1])) return true;
                if(isBlockedBetween(box1[0] + box1[2], box1[1] + box1[3], box2[0] + box2[2], box2[1] + box2[3])) return true;
                break;
        }
        
        return false;
    }
    
    /**
     * Check if two points are blocked
     */
    public static boolean isBlockedBetween(int x1, int y1, int x2, int y2)
    {
        // Moves are judged at the destination point. Type 0 or 1, including anything off the map,
        // always blocks, so inactive fire traps (type 0) block until their switch changes them to
        // 7. Otherwise, crossing between a solid and a non-solid cell blocks unless either end is
        // type 6.
        byte tileType = getTileType(x2, y2);
        
        // Non-walkable tiles
        if(tileType == 1 || tileType == 0)
            return true;
            
        // Check blocking conditions
        if(isSolidAt(x1, y1) != isSolidAt(x2, y2) && 
           tileType != 6 && 
           getTileType(x1, y1) != 6)
            return true;
            
        return false;
    }
    
    /**
     * Check if current state is special state
     */
    public static boolean isSpecialState()
    {
        return cameraState == STATE_SPECIAL_LOCK_X || cameraState == STATE_SPECIAL_SCROLL_DOWN;
    }
}
