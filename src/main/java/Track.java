import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Track {
    public static final AiPath[] emptyPaths = new AiPath[0];

    /**
     * Per-frame visible list with capacity 32; spriteCount is the number of current entries.
     */
    public static Sprite[] sprites = new Sprite[32];
    public static int spriteCount;

    public static byte[] layerIds;
    public static TileMap[] layers;
    public static int[][] triggerData;
    public static AiPath[][] pathLists;
    public static boolean triggerArmed;

    public static Sprite[][] frontSprites;
    public static Sprite[][] backSprites;
    public static Sprite[][] overlaySprites;

    public static short minAnchorY;

    private byte startLayer;
    private byte auxLayer;
    private byte decorLayer = -1;
    private byte foregroundLayer = -1;
    public byte bridgeLayer;
    private byte cutLayer;
    private byte groupId;
    public short[] spawnIds;
    public short startX;
    public short endX;
    public short baseX;
    public short altX;
    private short offsetX = -1000;
    private short offsetY = -1000;
    public boolean fixedFrame;
    public byte baseAnim;
    public byte animIndex;
    public short lowerBound;
    public short upperBound;
    public short speedShift;
    public int timeLimit;

    public static int loadedMode = -1;
    public static int loadedDetail = -1;
    public static int bgColor;

    private int fillColor;
    public int scrollSpeed;
    public int halfScroll;
    public int lockedTrack;

    private TileMap secondLayer;
    public TileMap mainLayer;
    public TileMap bridgeLayerRef;
    public TileMap cutLayerRef;
    private TileMap foreLayer;
    public TileMap backLayer;

    private Sprite[] edgeSprites = new Sprite[4];
    private boolean[] edgeOnPlayer = new boolean[4];
    private int[] edgePositions = new int[8];
    private byte edgeHead;

    private byte edgeTail;

    public int viewX;
    public int viewY;
    public int layerWidth;
    private int layerEndX;
    private int transitionX;
    private short[] triggerOffsets;
    private int triggerX;
    private int triggerIndex;

    public static boolean stopScroll;
    public static boolean endTriggered;
    public boolean transitioning;
    private boolean secondActive;

    public static int trigCellX;
    public static int trigCellY;
    public static int trigCellX2;
    public static int trigCellY2;
    private int frontCursor;
    private int backCursor;
    private int auxFrontCursor;
    private int auxFrontCursor2;
    private int auxBackCursor;
    private int auxBackCursor2;
    private int spriteCursor;
    public short spriteGroup;
    public short spriteVariant;
    public short spriteKind;

    private int skyColor;
    public short scrollOffset;
    public int yOffset;
    public short startAnim;

    private byte rivalPassCopy;
    public int bottomColor;

    private short spawnId;
    public boolean flipped;
    public Sprite[] particles;
    public int animLength;
    public int animOffset;
    public short[] frameTimes;
    public int delay;
    public int period;

    private short minSpeed;
    public byte rowGroup;
    public short linkId;
    public int maxDistance;
    public int fallLimit;
    public int heightA;
    public int heightB;
    public byte sizeX;
    public byte sizeY;
    public byte speed;
    // Read by RaceCar; loaded under property ids 41 to 66.
    public static boolean timeTrial;
    public static boolean opponentOut;
    public short[] speedTable;
    public short[] speedFactors;
    public short turnSteps = 8;
    public short driftSteps = 20;
    public short startY;
    public int steerLimit = 256;
    public int altSteerLimit = 768;
    public int slowDistance = -300;
    public int boostMultiplier = 100;
    public int slowMultiplier = 100;
    public int drivingState = 2;
    public int roadMark;
    public int dirtMark = 1;
    public int roughEffect = 1;
    public int roadEffect;
    public int opponentAccel;
    public int bumpSpeedLoss = 20;
    public int pushSpeedGain = 10;
    public int slipstreamBonus;
    public int slipstreamFull = 100;
    public int slipstreamLimit = 30;
    public byte maxCatchUps = 3;
    public boolean chaseMode;
    public boolean centerCamera;
    public Sprite hazard;

    public Track() {
        this.heightA = 33;
        this.heightB = 33;
    }

    /**
     * 바이너리 스트림에서 Track 데이터를 읽어 초기화한다.
     *
     * <p>레이어 ID 목록은 최초 한 번만 설정되며, 이후 호출에서는 덮어쓰지 않는다.
     * 기본값을 설정한 뒤 지정된 개수만큼 (ID, 값) 형태의 프로퍼티를 읽는다.</p>
     *
     * @param in            리소스 파일의 DataInputStream
     * @param layerIdsData  레이어 파일 ID 배열
     * @param groupIdVal    트랙 그룹 ID
     * @param spriteKindVal 스프라이트 종류
     * @throws IOException 스트림 읽기 실패 시
     */
    public final void load(DataInputStream in, byte[] layerIdsData, byte groupIdVal, short spriteKindVal) throws IOException {
        // layerIds is shared by every track and is set only by the first load; arrays passed to
        // later loads are ignored.
        if (layerIds == null) {
            layerIds = layerIdsData;
        }

        // The defaults below must be set before the property loop, since every property is
        // optional and overrides them. heightA and heightB are not reset here and keep values from
        // a previous load.
        startLayer = in.readByte();
        auxLayer = in.readByte();
        spawnIds = RaceEngine.readShorts(in);
        startX = in.readShort();
        endX = startX;
        baseX = in.readShort();
        timeLimit = in.readShort();
        animLength = in.readByte() & 0xFF;
        // Stored negated, so the range is 0 down to -255.
        animOffset = -(in.readByte() & 0xFF);
        frameTimes = RaceEngine.readShorts(in);
        delay = in.readShort();
        period = in.readShort();
        bridgeLayer = -1;
        groupId = groupIdVal;
        spriteKind = spriteKindVal;
        cutLayer = -1;
        lowerBound = -1000;
        upperBound = -1000;
        speedShift = 0;
        skyColor = 14191180;
        startAnim = -1;
        altX = baseX;
        baseAnim = 0;
        yOffset = 0;
        scrollOffset = -80;
        speed = 2;
        animIndex = -1;
        spawnId = -1;
        flipped = false;
        maxDistance = 512;
        fallLimit = 50;
        fixedFrame = false;
        fillColor = bgColor;
        scrollSpeed = 120;
        // halfScroll is derived from the default speed before properties are read. Property 37
        // does not update it; property 39 sets it separately.
        halfScroll = scrollSpeed >> 1;
        lockedTrack = -1;

        short propertyCount = in.readShort();

        for (int i = 0; i < propertyCount; i++) {
            // Every id in the stream must have a case below. An id without one reads no payload,
            // so the next read would start inside that payload. Case 20 reads and drops its short
            // to keep the stream aligned.
            int propertyId = in.readByte();

            switch (propertyId) {
                case 25:
                    yOffset = in.readShort();
                    break;
                case 31:
                    // Stored with 8 fractional bits, so 3 becomes 768. Only stream values
                    // -128..127 survive the cast to short.
                    speedShift = (short) (in.readShort() << 8);
                    break;
                case 29:
                    animIndex = in.readByte();
                    break;
                case 16:
                    baseAnim = in.readByte();
                    break;
                case 12:
                    startAnim = in.readShort();
                    break;
                case 13:
                    spriteVariant = in.readShort();
                    break;
                case 10:
                    spriteKind = in.readShort();
                    break;
                case 3:
                    spriteGroup = in.readShort();
                    break;
                case 4:
                    offsetX = in.readShort();
                    break;
                case 5:
                    offsetY = in.readShort();
                    break;
                case 6:
                    endX = in.readShort();
                    break;
                case 7:
                    lowerBound = in.readShort();
                    break;
                case 8:
                    upperBound = in.readShort();
                    break;
                case 15:
                    altX = in.readShort();
                    break;
                case 9:
                    groupId = in.readByte();
                    break;
                case 11:
                    skyColor = in.readInt();
                    break;
                case 23:
                    bottomColor = in.readInt();
                    break;
                case 14:
                    rivalPassCopy = in.readByte();
                    break;
                case 26:
                    // Stored negated; a stream value of 80 gives the default -80.
                    scrollOffset = (short) -in.readShort();
                    break;
                case 28:
                    sizeX = in.readByte();
                    break;
                case 27:
                    sizeY = in.readByte();
                    break;
                case 30:
                    speed = in.readByte();
                    break;
                case 21:
                    rowGroup = in.readByte();
                    break;
                case 22:
                    linkId = in.readShort();
                    break;
                case 17:
                    heightA = in.readByte() & 0xFF;
                    break;
                case 18:
                    heightB = in.readByte() & 0xFF;
                    break;
                case 19:
                    minSpeed = in.readShort();
                    // Values below 2 are raised to 2.
                    if (minSpeed < 2) {
                        minSpeed = 2;
                    }
                    break;
                case 20:
                    in.readShort();
                    break;
                case 32:
                    // Read unsigned, so ids 0..255 are possible and the -1 default stays distinct.
                    spawnId = (short) (in.readByte() & 0xFF);
                    break;
                case 33:
                    flipped = in.readBoolean();
                    break;
                case 34:
                    maxDistance = in.readShort();
                    break;
                case 35:
                    fallLimit = in.readShort();
                    break;
                case 24:
                    triggerOffsets = RaceEngine.readShorts(in);
                    break;
                case 36:
                    fillColor = in.readInt();
                    break;
                case 37:
                    scrollSpeed = in.readShort();
                    break;
                case 38:
                    lockedTrack = in.readInt();
                    break;
                case 39:
                    halfScroll = in.readShort();
                    break;
                case 40:
                    fixedFrame = in.readBoolean();
                    break;
                case 0:
                    decorLayer = in.readByte();
                    break;
                case 1:
                    foregroundLayer = in.readByte();
                    break;
                case 2:
                    bridgeLayer = in.readByte();
                    break;
                case 41:
                    speedTable = RaceEngine.readShorts(in);
                    break;
                case 42:
                    speedFactors = RaceEngine.readShorts(in);
                    break;
                case 43:
                    turnSteps = in.readShort();
                    break;
                case 44:
                    driftSteps = in.readShort();
                    break;
                case 45:
                    startY = in.readShort();
                    break;
                case 46:
                    steerLimit = in.readShort();
                    break;
                case 47:
                    altSteerLimit = in.readShort();
                    break;
                case 48:
                    slowDistance = in.readShort();
                    break;
                case 49:
                    boostMultiplier = in.readShort();
                    break;
                case 50:
                    slowMultiplier = in.readShort();
                    break;
                case 51:
                    drivingState = in.readByte();
                    break;
                case 52:
                    roadMark = in.readByte();
                    break;
                case 53:
                    dirtMark = in.readByte();
                    break;
                case 54:
                    roughEffect = in.readByte();
                    break;
                case 55:
                    roadEffect = in.readByte();
                    break;
                case 56:
                    opponentAccel = in.readShort();
                    break;
                case 57:
                    bumpSpeedLoss = in.readShort();
                    break;
                case 58:
                    pushSpeedGain = in.readShort();
                    break;
                case 59:
                    slipstreamBonus = in.readShort();
                    break;
                case 60:
                    slipstreamFull = in.readShort();
                    break;
                case 61:
                    slipstreamLimit = in.readShort();
                    break;
                case 62:
                    maxCatchUps = in.readByte();
                    break;
                case 63:
                    chaseMode = in.readBoolean();
                    break;
                case 64:
                    centerCamera = in.readBoolean();
                    break;
                case 65:
                    hazard = RaceEngine.spawnSpriteAt(in.readByte(), false, -1);
                    break;
                case 66:
                    timeTrial = in.readBoolean();
            }
        }

        // The array is always allocated but filled only when a spawn id was given. unload releases
        // handles under the same condition.
        particles = new Sprite[12];

        if (spawnId > -1) {
            for (int n = 0; n < 12; n++) {
                particles[n] = RaceEngine.spawnSpriteAt(spawnId, false, -1);
            }
        }

        // Without property 29, the animation falls back to baseAnim.
        if (animIndex < 0) {
            animIndex = baseAnim;
        }
    }

    /**
     * 스트림에서 스프라이트 객체를 읽어 초기화한다.
     *
     * <p>repeat가 -1이면 1로 정규화하고, initialAnim이 설정되어 있으면 즉시 재생한다.
     * Sprite.register()로 스프라이트 핸들을 등록한다.</p>
     *
     * @param in 리소스 파일의 DataInputStream
     * @return 초기화 완료된 Sprite 인스턴스
     * @throws IOException 스트림 읽기 실패 시
     */
    private static Sprite readSprite(DataInputStream in) throws IOException {
        Sprite s = new Sprite();

        s.load(in);
        s.active = true;
        s.visible = true;

        if (s.repeat == -1) {
            s.repeat = 1;
        }

        // Applying the initial animation plus one update gives the sprite a valid frame before its
        // first draw.
        if (s.initialAnim >= 0) {
            s.setAnim(s.initialAnim);
            s.update();
        }

        Sprite.register(s.handle);

        return s;
    }

    /**
     * groupId에 해당하는 레이어를 cutLayer로 선택한다.
     *
     * <p>엔진의 segmentOffset이 양수이면 선택된 레이어의 visibleRows로 설정한다.</p>
     */
    public final void selectLayer() {
        // groupId is used as a layer index, so it must be within layers; call this only after
        // loadSection.
        cutLayer = groupId;
        auxLayer = groupId;
        cutLayerRef = layers[cutLayer];

        if (RaceEngine.instance.segmentOffset > 0) {
            cutLayerRef.visibleRows = RaceEngine.instance.segmentOffset;
        }
    }

    /**
     * 해당 디테일 레벨에 맞는 리소스를 로드한다.
     *
     * <p>layers가 null이면 레이어 파일(b[id]), 그래픽스(bg[mode]), 트리거 데이터(sec[id]),
     * 스프라이트 데이터를 로드한다. 이후 레이어 참조를 설정한다.
     * tilesPerRow는 타일 이미지 폭에서 계산된다.</p>
     *
     * @param detailLevel 디테일 레벨
     */
    public final void loadSection(int detailLevel) {
        try {
            int count = layerIds.length;

            // Layers and section data are static and loaded once. unload clears layers to force a
            // reload.
            if (layers == null) {
                minAnchorY = 1024;
                layers = new TileMap[count];
                int maxHeight = 0;
                TileMap largest = null;

                for (int i = 0; i < count; i++) {
                    TileMap m = new TileMap(MainCanvas.width, MainCanvas.height);
                    byte layerId = layerIds[i];
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/b").append(Integer.toString(layerId)).toString()));
                    m.readMap(in);
                    in.close();
                    m.initMap(0, 0, 1, 1);

                    // minAnchorY keeps the smallest anchorY over all layers, starting from
                    // 1024.
                    if (m.anchorY < minAnchorY) {
                        minAnchorY = (short) m.anchorY;
                    }

                    if (m.enabled) {
                        m.viewHeight = TileMap.tileSize * m.mapHeight;

                        if (m.viewHeight > maxHeight) {
                            maxHeight = m.viewHeight;
                            largest = m;
                        }
                    }

                    layers[i] = m;
                }

                // Only the tallest enabled layer gets a buffer sized to its height. For example,
                // 20 rows of 16-pixel tiles give a 320-pixel buffer.
                if (largest != null) {
                    largest.ensureBuffer(MainCanvas.width, maxHeight);
                }

                TileMap firstLayer = layers[0];

                // Tile graphics are reloaded only when the first layer's mode or the detail level
                // changes. Slot 5 is cleared first so the old image is dropped before the new one
                // loads.
                if (firstLayer.mode != loadedMode || Track.loadedDetail != detailLevel) {
                    Track.loadedDetail = detailLevel;
                    loadedMode = firstLayer.mode;
                    GameMidlet.images[5] = null;
                    GameMidlet.imageFlags[5] = 0;
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/bg").append(Integer.toString(loadedMode)).toString()));
                    GameMidlet.loadFrames(in, GameMidlet.images, GameMidlet.imageFlags, 5, loadedDetail, false);
                    in.close();
                }

                // Tiles are taken row by row from the image; a 256-pixel-wide image with 16-pixel
                // tiles has 16 per row.
                TileMap.tilesPerRow = (TileMap.tilesImage = GameMidlet.images[5]).getWidth() / TileMap.tileSize;
                triggerData = new int[count][];
                frontSprites = new Sprite[count][];
                Track.backSprites = new Sprite[count][];
                overlaySprites = new Sprite[count][];
                pathLists = new AiPath[count][];

                for (int i = 0; i < count; i++) {
                    byte layerId = layerIds[i];
                    // A missing resource makes the first read throw NullPointerException, which is
                    // caught below. That section's arrays then stay null.
                    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(new StringBuffer("/sec").append(Integer.toString(layerId)).toString()));

                    try {
                        in.readByte();
                        short triggerCount = in.readShort();
                        // Two ints per trigger: the packed rectangle with its id, then the size
                        // word. The size word is read unsigned, so its bit 31 starts clear.
                        int[] data = new int[triggerCount << 1];
                        triggerData[i] = data;

                        for (int k = 0; k < triggerCount; k++) {
                            data[k << 1] = in.readInt();
                            data[(k << 1) + 1] = in.readShort() & 0xFFFF;
                        }

                        short pathSize = in.readShort();
                        short pathCount = in.readShort();
                        pathLists[i] = new AiPath[pathCount];
                        AiPath[] paths = pathLists[i];

                        // The path buffer is shared by all sections. It is first sized at eight
                        // times this section's size, then grown to pathTop plus four times it when
                        // this section would not fit. A first size of 100 gives 800 shorts.
                        if (AiPath.pathData == null) {
                            AiPath.pathData = new short[pathSize << 3];
                            AiPath.pathTop = 0;
                        } else if (AiPath.pathTop + pathSize >= AiPath.pathData.length) {
                            short[] newBuffer = new short[AiPath.pathTop + pathSize * 4];
                            System.arraycopy(AiPath.pathData, 0, newBuffer, 0, AiPath.pathData.length);
                            AiPath.pathData = newBuffer;
                            Thread.yield();
                        }

                        for (int k = 0; k < pathCount; k++) {
                            AiPath path = new AiPath();
                            path.read(in);
                            paths[k] = path;
                        }

                        in.readShort();
                        short frontCount = in.readShort();
                        Sprite[] frontList = new Sprite[frontCount];

                        for (int k = 0; k < frontCount; k++) {
                            frontList[k] = readSprite(in);
                        }

                        frontSprites[i] = frontList;
                        short backCount = in.readShort();
                        Sprite[] backList = new Sprite[backCount];

                        for (int k = 0; k < backCount; k++) {
                            backList[k] = readSprite(in);
                        }

                        Track.backSprites[i] = backList;
                        short overlayCount = in.readShort();
                        Sprite[] overlayList = new Sprite[overlayCount];

                        for (int k = 0; k < overlayCount; k++) {
                            overlayList[k] = readSprite(in);
                        }

                        overlaySprites[i] = overlayList;
                        in.close();
                        Sprite.flushPool();
                    } catch (NullPointerException e) {
                        // 리소스가 없으면 해당 섹션을 건너뛴다.
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            mainLayer = layers[startLayer];

            if (auxLayer >= 0) {
                secondLayer = layers[auxLayer];

                // -1000 marks an offset not given in the stream.
                if (offsetX > -1000) {
                    secondLayer.anchorX = offsetX;
                }

                if (offsetY > -1000) {
                    secondLayer.anchorY = offsetY;
                }

                if (triggerOffsets == null) {
                    triggerOffsets = new short[1];
                    // Without property 24, a single trigger point is used: the second layer's
                    // anchorX, or the main layer's width when that is 0.
                    triggerOffsets[0] = (short) (secondLayer.anchorX == 0 ? mainLayer.pixelWidth : secondLayer.anchorX);
                }
            }

            if (bridgeLayer >= 0) {
                bridgeLayerRef = layers[bridgeLayer];
            }

            if (decorLayer >= 0) {
                backLayer = layers[decorLayer];
            }

            if (foregroundLayer >= 0) {
                foreLayer = layers[foregroundLayer];
            }

            layerWidth = mainLayer.pixelWidth;
            layerEndX = layerWidth;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * 레이어 맵을 mapsPerScreen 개로 다시 구성하고 트리거 상태와 커서를 리셋한다.
     *
     * <p>layerWidth 등 너비 관련 변수를 갱신하고, 트리거 발동 플래그를 지운 뒤
     * 스프라이트와 AI 경로의 X 좌표를 layerWidth 단위 구간으로 재배치한다.</p>
     *
     * @param mapsPerScreen 반복할 맵 수
     */
    public final void layout(int mapsPerScreen) {
        if (backLayer != null) {
            backLayer.initMap(0, 0, mapsPerScreen, 1);
        }

        if (foreLayer != null) {
            foreLayer.initMap(0, 0, mapsPerScreen, 1);
        }

        mainLayer.initMap(0, 0, mapsPerScreen, 1);
        // initMap tiles the map mapsPerScreen times across, so dividing gives one copy's width.
        // For example, pixelWidth 1200 with 3 copies gives layerWidth 400.
        layerWidth = mainLayer.pixelWidth / mapsPerScreen;
        layerEndX = mainLayer.pixelWidth;
        stopScroll = false;
        endTriggered = false;
        transitioning = false;
        secondActive = false;
        // 10000000 means no transition yet. Every x comparison against it fails until scrollTo
        // latches a real point.
        transitionX = 10000000;
        triggerArmed = false;
        spriteCursor = 0;
        backCursor = 0;
        frontCursor = 0;
        auxFrontCursor = 0;
        auxFrontCursor2 = 0;
        auxBackCursor = 0;
        auxBackCursor2 = 0;
        // Sprites and paths are moved into the last copy. With a single copy they go to copy 1
        // when a bridge layer is present, otherwise to copy 0.
        int containerScreen = bridgeLayerRef == null ? 0 : 1;

        if (mapsPerScreen > 1) {
            containerScreen = mapsPerScreen - 1;
        }

        clearHighBits(triggerData[startLayer]);

        if (auxLayer >= 0) {
            clearHighBits(triggerData[auxLayer]);
        }

        if (!MainCanvas.extraItemsHidden) {
            shiftSprites(frontSprites[startLayer], containerScreen);
            shiftSprites(backSprites[startLayer], containerScreen);
            shiftSprites(overlaySprites[startLayer], containerScreen);
        }

        AiPath.currentPaths = pathLists[startLayer];
        int trackX = (mapsPerScreen - 1) * layerWidth;
        int width = layerWidth;
        int end = AiPath.currentPaths.length;

        for (int i = 0; i < end; i++) {
            // Same folding as shiftSprites: each position is reduced into one copy, then placed in
            // the copy starting at trackX.
            AiPath.currentPaths[i].pos %= width;
            AiPath.currentPaths[i].pos += trackX;
        }

        triggerIndex = 0;
        // triggerOffsets must be set by now. loadSection fills it only when auxLayer is
        // non-negative or property 24 was present.
        triggerX = triggerOffsets[0] + layerWidth;
    }

    /**
     * 트랙 재시작 시 트리거 상태를 초기 값으로 리셋한다.
     *
     * <p>bridgeLayerRef가 없으면 현재 레이어의 AiPath를 사용하고, 있으면 빈 AiPath를 사용한다.</p>
     */
    public final void reset() {
        if (bridgeLayerRef == null) {
            AiPath.currentPaths = pathLists[startLayer];
        } else {
            AiPath.currentPaths = emptyPaths;
        }

        transitionX = 10000000;
        triggerIndex = 0;
        triggerX = triggerOffsets[0] + layerWidth;
        trigCellX = -1;
        trigCellY = -1;
        trigCellX2 = -1;
        trigCellY2 = -1;
    }

    /**
     * Sprite 배열의 핸들을 해제하고 null을 반환한다.
     *
     * @param arr 핸들을 해제할 Sprite 배열 (null 가능)
     * @return null (호출자가 배열 변수를 초기화하는 데 사용)
     */
    private static Sprite[] releaseSprites(Sprite[] arr) {
        if (arr == null) {
            return null;
        }

        int count = arr.length;

        for (int i = 0; i < count; i++) {
            Sprite s = arr[i];

            if (s != null) {
                Sprite.unregister(s.handle);
            }
        }

        return null;
    }

    /**
     * 트랙에 할당된 리소스를 해제한다.
     *
     * <p>frontSprites, backSprites, overlaySprites의 핸들을 모두 해제하고 각 항목을 비운다.
     * 로드된 섹션 정보와 layers를 초기화하며, spawnId가 있으면 particles의 핸들도 해제한다.</p>
     */
    public final void unload() {
        // Each slot is released and cleared by assigning the null that releaseSprites returns.
        int count = backSprites.length;

        for (int i = 0; i < count; i++) {
            backSprites[i] = releaseSprites(backSprites[i]);
        }

        count = frontSprites.length;

        for (int i = 0; i < count; i++) {
            frontSprites[i] = releaseSprites(frontSprites[i]);
        }

        count = overlaySprites.length;

        for (int i = 0; i < count; i++) {
            overlaySprites[i] = releaseSprites(overlaySprites[i]);
        }

        loadedMode = -1;
        loadedDetail = -1;
        // Clearing layers and the loaded markers makes the next loadSection read every file again,
        // graphics included.
        layers = null;

        if (spawnId > -1) {
            for (int i = 0; i < particles.length; i++) {
                Sprite.unregister(particles[i].handle);
            }

            spawnId = -1;
        }

        particles = null;
    }

    /**
     * 트리거 플래그 비트(0x80000000)를 모두 클리어한다.
     *
     * <p>인덱스 1부터 2개씩 건너뛰며 데이터에 0x7FFFFFFF 마스크를 적용하여
     * 상위 비트를 제거한다. 트리거 발동 추적 상태를 초기화한다.</p>
     *
     * @param data 트리거 데이터 배열 (null 허용)
     */
    private static void clearHighBits(int[] data) {
        if (data == null) {
            return;
        }

        int count = data.length;

        // Pairs are stored as data1, data2, and only the odd slots carry the fired flag in bit 31.
        // Stepping from 1 by 2 re-arms every trigger without touching the packed rectangles.
        for (int i = 1; i < count; i += 2) {
            data[i] &= 0x7FFFFFFF;
        }
    }

    /**
     * 스프라이트 배열의 X 좌표를 Track 영역 기준으로 재배치한다.
     *
     * <p>각 스프라이트의 X 좌표를 layerWidth로 나눈 나머지로 만든 뒤,
     * section * layerWidth만큼 오프셋을 추가한다.</p>
     *
     * @param arr     재배치할 스프라이트 배열
     * @param section 목표 트랙 섹션 번호
     */
    private void shiftSprites(Sprite[] arr, int section) {
        if (arr == null) {
            return;
        }

        for (Sprite sp : arr) {
            // Java % keeps the sign, so negative positions stay negative before the offset is
            // added. Example: posX 450, layerWidth 400 and section 2 give 50 + 800 = 850.
            sp.posX %= layerWidth;
            sp.posX += section * layerWidth;
        }
    }

    /**
     * 스프라이트 배열의 모든 요소의 posX에 d를 더한다.
     *
     * @param arr 오프셋할 스프라이트 배열
     * @param d   더할 X 오프셋
     */
    private static void offsetSprites(Sprite[] arr, int d) {
        int count = arr.length;

        for (int i = 0; i < count; i++) {
            arr[i].posX += d;
        }
    }

    /**
     * 배열 내 threshold 이상인 스프라이트를 뒤로 밀어낸다.
     *
     * <p>posX가 threshold 이상이면 layerWidth * 2를 뺀다.</p>
     *
     * @param arr       조정 대상 스프라이트 배열
     * @param threshold 기준 X 좌표
     */
    private void unshiftSprites(Sprite[] arr, int threshold) {
        if (arr == null) {
            return;
        }

        for (Sprite sp : arr) {
            if (sp.posX >= threshold) {
                // Moves a sprite back two copies, out of the region the next layer takes over.
                sp.posX -= layerWidth << 1;
            }
        }
    }

    /**
     * 뷰포트를 (x, y)로 이동하고 트랙 전환 및 레이어 스크롤을 처리한다.
     *
     * <p>뷰가 첫 구간을 벗어나면 bridgeLayerRef 레이어를 비활성화하고 경로를 교체한다.
     * 트리거 포인트 도달 시 endTriggered이면 트랙 전환을 시작한다.
     * 배경/전경/메인 레이어를 순서대로 스크롤한다.</p>
     *
     * @param x 카메라 뷰 X 좌표
     * @param y 카메라 뷰 Y 좌표
     */
    public final void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
        RaceEngine engine = RaceEngine.instance;

        // Once the view leaves the first copy, the bridge layer is dropped for good. The paths
        // then switch to this layer, shifted by one layerWidth.
        if (bridgeLayerRef != null && viewX > layerWidth) {
            bridgeLayerRef = null;
            bridgeLayer = -1;
            AiPath.currentPaths = pathLists[startLayer];
            AiPath.shift(layerWidth);
        }

        if (viewX + RaceEngine.screenWidth >= triggerX) {
            int triggerPos = triggerX;
            int playerCopy = engine.player.posX / layerWidth;

            // Trigger points cycle through triggerOffsets and are placed in the player's current
            // layerWidth copy. With layerWidth 400, player x 900 and next offset 300, the next
            // point is 2*400+300 = 1100. If that is not past the point just reached, it moves one
            // copy further, so points only advance.
            if (++triggerIndex >= triggerOffsets.length) {
                triggerIndex = 0;
            }

            triggerX = playerCopy * layerWidth + triggerOffsets[triggerIndex];

            if (triggerX <= triggerPos) {
                triggerX += layerWidth;
            }

            // Rival pass checks run only once the player's copy index reaches rivalPassCopy.
            if (playerCopy >= rivalPassCopy) {
                engine.checkRivalPass();
            }

            if (endTriggered) {
                // The first trigger after endTriggered latches transitionX at that point and
                // pushes the next trigger one copy further. Sprites more than a quarter screen
                // past it move two copies back, so they do not show over the next layer.
                if (transitionX == 10000000) {
                    transitionX = triggerPos;
                    triggerX += layerWidth;
                    int splitX = transitionX + (RaceEngine.screenWidth / 4);
                    unshiftSprites(frontSprites[startLayer], splitX);
                    unshiftSprites(backSprites[startLayer], splitX);
                    unshiftSprites(overlaySprites[startLayer], splitX);
                }

                if (!transitioning) {
                    // The next layer's sprites are shifted to start at transitionX, and this
                    // layer's front sprites beyond it are pulled back.
                    if (auxLayer == groupId) {
                        secondActive = true;
                        offsetSprites(frontSprites[auxLayer], transitionX);
                        offsetSprites(backSprites[auxLayer], transitionX);
                        unshiftSprites(frontSprites[startLayer], transitionX);
                    }

                    RaceCar.brakeDisabled = true;
                }

                transitioning = true;
                engine.setFade(45, 0, true);
            }
        }

        // When the right screen edge reaches the tiled end, one more copy is tiled in. During a
        // transition one copy fewer is used, so the old layer does not reach into the new one.
        if (viewX + RaceEngine.screenWidth >= layerEndX) {
            layerEndX += layerWidth;
            int copies = mainLayer.pixelWidth / layerWidth + 1;

            if (!transitioning) {
                mainLayer.initMap(0, 0, copies, 1);
            } else {
                mainLayer.initMap(0, 0, copies - 1, 1);
            }
        }

        if (backLayer != null) {
            backLayer.scrollTo(viewX - backLayer.anchorX, viewY - backLayer.anchorY);
        }

        if (foreLayer != null) {
            foreLayer.scrollTo(viewX - foreLayer.anchorX, viewY - foreLayer.anchorY);
        }

        mainLayer.scrollTo(viewX - mainLayer.anchorX, viewY - mainLayer.anchorY);
    }

    /**
     * 레이어 타일, 이펙트, 스프라이트를 순서대로 렌더링한다.
     *
     * <p>배경 레이어(backLayer) 그리기 후, bridgeLayerRef 여부에 따라
     * transitionX 경계에서 색상 채우기와 레이어 전환을 수행한다.
     * 뒤쪽 스프라이트, 레이서, 에지 스프라이트, 앞쪽 스프라이트를 그린 뒤
     * 전경 레이어와 하단 채우기를 그린다.</p>
     */
    public final void draw() {
        Graphics g = GameMidlet.graphics;
        g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);
        // bonusCounter pushes the fills down by its value, and their height shrinks by the same
        // amount.
        int levelOffset = mainLayer.anchorY - viewY;
        levelOffset += RaceEngine.instance.bonusCounter;

        if (backLayer != null) {
            backLayer.drawView(viewX - backLayer.anchorX, viewY - backLayer.anchorY);
        }

        g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);

        // Draw order is background, layer fills, back sprites, racers, edges, sprites, front
        // sprites, foreground, then the floor below the map.
        if (bridgeLayerRef == null) {
            // The old layer is drawn only while part of it is still on screen left of transitionX.
            if (!transitioning || transitionX > viewX) {
                g.setColor(Track.bgColor);
                g.fillRect(0, levelOffset, RaceEngine.screenWidth, mainLayer.pixelHeight - RaceEngine.instance.bonusCounter);
                mainLayer.drawView(viewX - mainLayer.anchorX, viewY - mainLayer.anchorY);
            }

            if (transitioning) {
                g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);

                if (cutLayer >= 0) {
                    g.setColor(fillColor);
                } else {
                    g.setColor(Track.bgColor);
                }

                // This is the transition's screen x, clamped to 0 once it has scrolled off the
                // left.
                int fillX = transitionX - viewX;

                if (fillX < 0) {
                    fillX = 0;
                }

                g.fillRect(fillX, levelOffset, RaceEngine.screenWidth - fillX, mainLayer.pixelHeight - RaceEngine.instance.bonusCounter);

                if (cutLayer >= 0) {
                    cutLayerRef.drawView(viewX - (transitionX - cutLayerRef.anchorX), viewY - cutLayerRef.anchorY);
                } else if (auxLayer >= 0) {
                    secondLayer.drawView(viewX - (transitionX - mainLayer.anchorX), viewY - secondLayer.anchorY);
                }
            }
        } else {
            int y = viewY - mainLayer.anchorY;

            // In the last screen width of the first copy, the screen splits at splitWidth. The
            // right part is filled and the main layer drawn, then the part left of splitWidth is
            // filled.
            if (viewX > layerWidth - RaceEngine.screenWidth) {
                int splitWidth = mainLayer.anchorX + layerWidth - viewX;
                int rightWidth = RaceEngine.screenWidth - splitWidth;
                g.setColor(Track.bgColor);
                g.fillRect(splitWidth, levelOffset, rightWidth, mainLayer.pixelHeight - RaceEngine.instance.bonusCounter);
                mainLayer.drawView(viewX - mainLayer.anchorX, y);
                g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);
                g.setColor(Track.bgColor);
                g.fillRect(0, levelOffset, splitWidth, mainLayer.pixelHeight - RaceEngine.instance.bonusCounter);
            } else if (viewX < layerWidth) {
                g.setColor(Track.bgColor);
                g.fillRect(0, levelOffset, RaceEngine.screenWidth, mainLayer.pixelHeight - RaceEngine.instance.bonusCounter);
                bridgeLayerRef.drawView(viewX - bridgeLayerRef.anchorX, y);
            }
        }

        g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);
        backCursor = scanSprites(backSprites[startLayer], backCursor, RaceEngine.screenWidth);

        if (bridgeLayerRef != null && bridgeLayer != startLayer) {
            auxBackCursor = scanSprites(backSprites[bridgeLayer], auxBackCursor, RaceEngine.screenWidth);
        }

        if (secondActive) {
            auxBackCursor2 = scanSprites(backSprites[auxLayer], auxBackCursor2, RaceEngine.screenWidth);
        }

        int screenX = -viewX;
        int screenY = mainLayer.anchorY - viewY;
        GameMidlet.graphics.setColor(skyColor);

        for (int i = 0; i < spriteCount; i++) {
            Sprite sp = sprites[i];

            // Flag 16 marks racers, and such sprites must be RaceCar since they are cast.
            if (sp.visible && (sp.flags & 16) != 0) {
                RaceEngine.instance.drawRacers((RaceCar)sp, screenY);
            }
        }

        int i = edgeHead;
        RaceEngine engine = RaceEngine.instance;

        while (i != edgeTail) {
            int edgeY;

            if (edgeOnPlayer[i]) {
                // Edges added with onPlayer follow the camera and the player's altitude; the others
                // follow the map and the rival's altitude.
                edgeY = -engine.cameraY + engine.horizonHeight - engine.cameraPitch + (engine.cameraPan >> 8) + (engine.player.altitude >> 8);
            } else {
                edgeY = -viewY + mainLayer.anchorY + (engine.rival.altitude >> 8);
            }

            edgeSprites[i].draw(-engine.cameraX, edgeY);
            edgeSprites[i].update();

            if (++i >= 4) {
                i = 0;
            }
        }

        for (i = 0; i < spriteCount; i++) {
            Sprite sp = sprites[i];

            // With both bits 16 and 32 set, the sprite is drawn through drawAt and skipped after
            // game over.
            if ((sp.flags & 48) == 48) {
                if (!RaceEngine.gameOver) {
                    RaceEngine.instance.drawAt(sp, sp.altitude >> 8);
                }
            } else {
                if ((sp.flags & 48) == 16 && sp.visible && sp.active) {
                    RaceCar car = (RaceCar)sp;
                    car.owner.draw(screenX + sp.posX, screenY + sp.posY + (car.progress >> 8));
                }

                sp.draw(screenX, screenY + (sp.altitude >> 8));
            }
        }

        frontCursor = scanSprites(frontSprites[startLayer], frontCursor, RaceEngine.screenWidth);

        if (bridgeLayerRef != null && bridgeLayer != startLayer) {
            auxFrontCursor = scanSprites(frontSprites[bridgeLayer], auxFrontCursor, RaceEngine.screenWidth);
        }

        if (secondActive) {
            auxFrontCursor2 = scanSprites(frontSprites[auxLayer], auxFrontCursor2, RaceEngine.screenWidth);
        }

        if (foreLayer != null) {
            foreLayer.drawView(viewX - foreLayer.anchorX, viewY - foreLayer.anchorY);
        }

        // Below the map's bottom edge, the rest of the screen is filled with bottomColor.
        int bottomY = mainLayer.anchorY + mainLayer.pixelHeight - viewY;

        if (bottomY < RaceEngine.screenHeight) {
            g.setColor(bottomColor);
            g.setClip(0, 0, RaceEngine.screenWidth, RaceEngine.screenHeight);
            g.fillRect(0, bottomY, RaceEngine.screenWidth, RaceEngine.screenHeight - bottomY);
        }
    }

    /**
     * 지정된 위치의 지형 셀 충돌 플래그를 반환한다.
     *
     * <p>브릿지 레이어(bridgeLayerRef), 교차 레이어(cutLayerRef) 등 활성 레이어를 판별하고,
     * 레이어 선택 후 getCellFlags()로 타일 충돌 정보를 조회한다.
     * 위쪽 경계 근처면 2, 아래쪽 경계 근처면 4 비트를 더한다.</p>
     *
     * @param wx         트랙 상의 X 좌표 (픽셀)
     * @param wy         트랙 상의 Y 좌표 (픽셀)
     * @param armTrigger 두 번째 레이어 진입 시 triggerArmed를 설정할지 여부
     * @return 타일 셀 플래그, 또는 레이어 없으면 경계 비트만
     */
    public final int collisionFlags(int wx, int wy, boolean armTrigger) {
        TileMap layer = mainLayer;
        int layerHeight = mainLayer.pixelHeight;

        // Inside the first copy with a bridge, no cell flags are read. Only the edge bits apply,
        // measured against the bridge layer's height.
        if (wx < layerWidth && bridgeLayerRef != null) {
            layer = null;
            layerHeight = bridgeLayerRef.pixelHeight;
        } else if (transitioning && cutLayer >= 0 && wx > transitionX) {
            layer = null;
            layerHeight = cutLayerRef.pixelHeight;
            triggerArmed = false;
        } else if (wx > transitionX) {
            // Only armTrigger calls arm the trigger. x becomes relative to the layer being entered.
            if (armTrigger) {
                triggerArmed = true;
            }

            layer = secondLayer;
            layerHeight = secondLayer.pixelHeight;
            wx -= transitionX;
        }

        int flags = layer != null ? layer.getCellFlags(wx, wy) : 0;

        // Bit 2 marks within 12 pixels plus bonusCounter of the top, and bit 4 within 10 pixels of
        // the bottom. For a 200-pixel layer, bit 4 is set from wy 190.
        if (wy <= 12 + RaceEngine.instance.bonusCounter) {
            flags |= 2;
        }

        if (wy >= layerHeight - 10) {
            flags |= 4;
        }

        return flags;
    }

    /**
     * 지정된 좌표와 겹치는 현재 목록의 스프라이트를 반환한다.
     *
     * <p>skip 자신과 flags가 7인 스프라이트는 제외한다.</p>
     *
     * @param x    월드 좌표 X 픽셀
     * @param y    월드 좌표 Y 픽셀
     * @param skip 검사에서 제외할 스프라이트
     * @return 겹친 첫 번째 스프라이트, 또는 null
     */
    public final Sprite findSpriteAt(int x, int y, Sprite skip) {
        // Nothing is hit past the tiled end.
        if (x > layerEndX) {
            return null;
        }

        // Sprite y is relative to the main layer's anchor.
        y -= mainLayer.anchorY;

        int count = spriteCount;

        for (int i = 0; i < count; i++) {
            Sprite sp = sprites[i];

            if (sp != skip && sp.flags != 7 && sp.hitTest(x, y)) {
                return sp;
            }
        }

        return null;
    }

    /**
     * 커서 위치부터 스프라이트 배열을 스캔하여 보이는 스프라이트를 그리고 커서를 진행시킨다.
     *
     * <p>스프라이트의 화면 X가 -step/2 미만이면 layerWidth만큼 앞으로 옮기고 커서를 증가시키며,
     * step*1.5 미만이면 그린다. 그 밖이면 스캔을 멈춘다.</p>
     *
     * @param arr    스캔 대상 스프라이트 배열
     * @param cursor 현재 커서 위치
     * @param step   화면 폭 (screenWidth)
     * @return 업데이트된 커서 위치
     */
    private int scanSprites(Sprite[] arr, int cursor, int step) {
        int scrollX = -viewX;
        boolean scanning = true;
        int start = cursor;
        int index = cursor;
        int leftBound = -(step >> 1);
        int rightBound = step + (step >> 1);
        int loopEnd = arr.length - 1;

        // A cursor past the end disables the scan for this call. This includes cursor 0 on an
        // empty array.
        if (cursor > loopEnd) {
            loopEnd = -1;
        }

        int drawY = -viewY + mainLayer.anchorY;

        if (loopEnd >= 0) {
            while (scanning) {
                Sprite sp = arr[index];
                int screenX = sp.posX + scrollX;

                // Sprites are walked in stored order, so arrays should be sorted by posX. A sprite
                // more than half a screen off the left edge is recycled one layerWidth ahead, and
                // the cursor skips it from then on. With step 240, the drawn band is screen x -120
                // up to 360.
                if (screenX < leftBound) {
                    sp.posX += layerWidth;
                    cursor++;
                    index++;
                } else if (screenX < rightBound) {
                    sp.draw(-viewX, drawY);
                    sp.update();
                    index++;
                } else {
                    scanning = false;
                }

                // At the end of the array, the walk wraps to index 0 to reach sprites already
                // moved ahead. It stops after that pass when transitioning or when it started at
                // 0.
                if (index > loopEnd) {
                    if (transitioning || start == 0) {
                        scanning = false;
                    }

                    index = 0;
                }
            }

            // Once every sprite has been recycled, the cursor starts over at 0. During a
            // transition it stays past the end, so the old layer's sprites stop being drawn.
            if (cursor > loopEnd && !transitioning) {
                cursor = 0;
            }
        }

        return cursor;
    }

    /**
     * 오버레이 스프라이트 중 보이는 구간의 스프라이트를 sprites 배열에 적재한다.
     *
     * <p>spriteCount를 0으로 초기화한 뒤, 화면 왼쪽 밖으로 벗어난 스프라이트는
     * layerWidth만큼 앞으로 옮기고 보이는 스프라이트는 목록에 추가한다.</p>
     *
     * @param step 화면 폭 (screenWidth)
     */
    public final void collectSprites(int step) {
        spriteCount = 0;
        Sprite[] arr = overlaySprites[startLayer];
        int scrollX = -viewX;
        boolean scanning = true;
        int start = spriteCursor;
        int index = spriteCursor;
        int leftBound = -(step >> 1);
        int rightBound = step + (step >> 1);
        int loopEnd = arr.length - 1;

        if (spriteCursor > loopEnd) {
            loopEnd = -1;
        }

        int checkIndex = 0;

        if (arr.length == 2) {
            checkIndex = start;
        }

        if (loopEnd >= 0) {
            while (scanning) {
                Sprite sp = arr[index];
                int screenX = sp.posX + scrollX;

                if (screenX < leftBound) {
                    sp.posX += layerWidth;
                    spriteCursor++;
                    index++;
                } else if (screenX < rightBound) {
                    sprites[spriteCount++] = sp;
                    sp.update();
                    index++;
                } else {
                    scanning = false;
                }

                if (index > loopEnd) {
                    // The wrapped pass ends once arr[0] sits in the checked list slot, so no
                    // sprite is added twice. With exactly two sprites, the slot checked is the
                    // starting cursor.
                    if (transitioning || sprites[checkIndex] == arr[0]) {
                        scanning = false;
                    }

                    index = 0;
                }
            }

            if (spriteCursor > loopEnd && !transitioning) {
                spriteCursor = 0;
            }
        }
    }

    /**
     * 현재 프레임에 보이는 스프라이트를 스프라이트 목록에 추가한다.
     *
     * @param sp 추가할 스프라이트
     */
    public static void addSprite(Sprite sp) {
        // The list holds 32 entries; a 33rd in one frame throws ArrayIndexOutOfBoundsException.
        // collectSprites resets the count each frame.
        Track.sprites[Track.spriteCount++] = sp;
    }

    /**
     * 스프라이트 목록을 posY 기준으로 양방향 버블 정렬한다.
     *
     * <p>정방향과 역방향 패스를 번갈아 수행하며,
     * 앞 스프라이트의 posY가 뒤 스프라이트보다 크면 교환한다.</p>
     */
    public static void sortSprites() {
        boolean hasSwap = true;

        // Cocktail sort by ascending posY, so lower sprites are drawn later, over higher ones.
        // Swapping only on strictly greater keeps the order of equal posY. The list is mostly
        // sorted from the last frame, which keeps passes few.
        while (hasSwap) {
            hasSwap = false;

            for (int i = 0; i < spriteCount - 1; i++) {
                Sprite a = sprites[i];
                Sprite b = sprites[i + 1];

                if (a.posY > b.posY) {
                    hasSwap = true;
                    sprites[i] = b;
                    sprites[i + 1] = a;
                }
            }

            if (hasSwap) {
                hasSwap = false;

                for (int i = spriteCount - 2; i >= 0; i--) {
                    Sprite a = sprites[i];
                    Sprite b = sprites[i + 1];

                    if (a.posY > b.posY) {
                        hasSwap = true;
                        sprites[i] = b;
                        sprites[i + 1] = a;
                    }
                }
            }
        }
    }

    /**
     * 트리거 데이터에서 현재 셀과 교차하는 트리거를 검색하고 스크립트를 실행한다.
     *
     * <p>x 좌표를 활성 레이어 기준으로 보정한 뒤 layerWidth로 나눈 나머지를 구하고,
     * tileSize로 나누어 셀 좌표로 변환한다. 이전 셀과 다를 때만 검색한다.</p>
     *
     * @param wx   월드 X 좌표 (픽셀)
     * @param wy   월드 Y 좌표 (픽셀)
     * @param kind 검사 종류 (0이면 첫 번째 셀 캐시, 그 외에는 두 번째 셀 캐시 사용)
     */
    public final void checkTriggers(int wx, int wy, short kind) {
        if (RaceEngine.instance.freeRun) {
            return;
        }

        TileMap layer = mainLayer;
        byte layerIdx = startLayer;

        if (bridgeLayerRef != null) {
            return;
        }

        // Past the transition point, x is made relative to the layer being entered. While a bridge
        // layer index is set, x instead skips the bridge layer's width. The 10000000 sentinel in
        // transitionX keeps the first two branches out until a transition starts.
        if (wx > transitionX && cutLayer < 0) {
            layer = secondLayer;
            layerIdx = auxLayer;
            wx -= transitionX;
        } else if (transitioning && cutLayer >= 0 && wx > transitionX) {
            layer = cutLayerRef;
            layerIdx = cutLayer;
            wx -= transitionX;
        } else if (bridgeLayer > -1) {
            wx -= layers[bridgeLayer].pixelWidth;
        }

        int[] triggers = triggerData[layerIdx];
        // Java % keeps the sign of wx, so a negative wx gives a negative cell that no rectangle
        // matches.
        wx = wx % layerWidth;

        if (triggers == null) {
            System.out.println(new StringBuffer().append("Error! checking trigers on null trigger array! x=").append(wx).toString());
            return;
        }

        // kind shifts wy by a multiple of the layer's anchorY: 0 subtracts it once, and 1
        // leaves wy unchanged. With anchorY 40 and kind 0, wy 100 becomes 60.
        wy += (kind - 1) * layer.anchorY;
        int cellX = wx / TileMap.tileSize;
        int cellY = wy / TileMap.tileSize;

        // Each kind of check keeps its own last cell, so a script fires once per cell entered, not
        // on every frame spent inside it. reset() sets both caches to -1 so the next check always
        // runs.
        if (kind == 0) {
            if (cellX == trigCellX && cellY == trigCellY) {
                return;
            }

            trigCellX = cellX;
            trigCellY = cellY;
        } else {
            if (cellX == trigCellX2 && cellY == trigCellY2) {
                return;
            }

            trigCellX2 = cellX;
            trigCellY2 = cellY;
        }

        int count = triggers.length;
        int i = 0;

        while (i < count) {
            int data1 = triggers[i++];
            int data2 = triggers[i++];

            // Bit 31 of data2 marks a trigger that has already fired. Such pairs are skipped until
            // clearHighBits re-arms them in layout.
            if ((data2 & Integer.MIN_VALUE) != 0) {
                continue;
            }

            // The pair packs a rectangle in tile cells. data1 holds left in bits 0-11, top in bits
            // 12-23 and the script id in bits 24-31. data2 holds height in bits 0-5, width in
            // bits 6-11 and, in bit 15, the mark of a trigger that fires only once. For example,
            // data1 0x05003002 with data2 258 is id 5 covering x cells 2..5 and y cells 3..4.
            int rectLeft = data1 & 4095;
            int rectTop = (data1 & 16773120) >> 12;
            int id = data1 >>> 24;
            int height = data2 & 63;
            int width = (data2 & 4032) >> 6;
            int extra = data2 >> 12;

            if (id < 0 || cellX < rectLeft || cellY < rectTop || cellX >= rectLeft + width || cellY >= rectTop + height) {
                continue;
            }

            if ((extra & 0x8) != 0) {
                triggers[i - 1] |= Integer.MIN_VALUE;
            }

            RaceEngine.triggerScript(id, (short)wy, kind);
        }
    }

    /**
     * 에지 스프라이트를 리스트에 추가한다.
     *
     * <p>리스트에 X 위치가 타일 크기 이내인 에지가 이미 있으면 건너뛴다.
     * shadowSprite를 복제한 새 인스턴스를 생성하여 할당한다.
     * onPlayer 값은 그리기 시 player 또는 rival 높이 중 어느 것을 쓸지 결정한다.</p>
     *
     * @param x        에지 X 위치
     * @param y        에지 Y 위치
     * @param onPlayer player 높이 기준으로 그릴지 여부
     */
    public final void addEdge(int x, int y, boolean onPlayer) {
        // An edge closer than one tile to an existing edge is dropped, so edges do not stack.
        int i = edgeHead;

        while (i != edgeTail) {
            if (Math.abs(x - edgeSprites[i].posX) < TileMap.tileSize) {
                return;
            }

            if (++i >= 4) {
                i = 0;
            }
        }

        Sprite edge = new Sprite(RaceEngine.instance.shadowSprite);
        edge.active = true;
        edge.setAnim(0);
        edge.posX = x;
        edge.posY = y;
        // Ring of four slots where edgeHead equal to edgeTail means empty, so at most three edges
        // may be live. Callers must call removeEdge before adding a fourth.
        edgeSprites[edgeTail] = edge;
        edgeOnPlayer[edgeTail] = onPlayer;
        int base = edgeTail << 1;
        edgePositions[base++] = x;
        edgePositions[base] = y;
        edgeTail++;

        if (edgeTail >= 4) {
            edgeTail = 0;
        }
    }

    /**
     * 리스트에서 가장 오래된 에지를 제거한다.
     */
    public final void removeEdge() {
        // Call only with at least one edge live; on an empty ring edgeHead would move past
        // edgeTail.
        edgeSprites[edgeHead] = null;
        edgeHead++;

        if (edgeHead >= 4) {
            edgeHead = 0;
        }
    }

    /**
     * Meant to clear the tile under a shadow sprite. TileMap keeps its cells private with no
     * setter, so nothing changes here; the tracks have no 0x24 tiles and no shadow sprite.
     */
    public final void clearTile(int x, int y, boolean isPlayer) {
    }

    /**
     * 차량이 에지 스프라이트에 닿았는지 확인한다.
     *
     * <p>에지 리스트의 모든 항목을 순회하며,
     * edgeOnPlayer가 설정된 에지 중 차량과 겹치는 것이 있으면 true를 반환한다.</p>
     *
     * @param car      차량 스프라이트
     * @param isPlayer 사용되지 않음
     * @return 해당 에지와 차량 스프라이트가 겹치면 true
     */
    public final boolean hitsEdge(Sprite car, boolean isPlayer) {
        int i = edgeHead;

        while (i != edgeTail) {
            // Only edges added with onPlayer set can be hit.
            if (edgeOnPlayer[i] && car.overlaps(edgeSprites[i])) {
                return true;
            }

            if (++i >= 4) {
                i = 0;
            }
        }

        return false;
    }

    // 검사 예외를 throws 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so a checked exception leaves without a throws clause.
        // The return type lets callers write throw.
        throw (T) thrown;
    }
}
