/**
 * Drives one car sprite frame by frame, either from player keys (updatePlayer) or along AI path
 * nodes with distance-based speed balancing (updateOpponent). Both update methods work in 24.8
 * fixed point: speed is added to fixedX each frame and a turn rate or steer offset is added to
 * fixedY, then posX/posY are taken as the whole-pixel parts. Every state change goes through
 * setState, which mirrors it to the owner sprite. Each frame also writes a three-short record into
 * a 150-entry replay ring. speedTable must be set by resetAt or initRace before either update
 * method runs, because both index it.
 */
public final class RaceCar extends Sprite {
    /**
     * When true, updatePlayer ignores key bit 8 (braking) and goes on to the nitro and turbo key
     * checks instead.
     */
    public static boolean brakeDisabled;
    /**
     * Receives every state change accepted by setState and is updated once per frame by both
     * update methods.
     */
    public Sprite owner;
    /**
     * The last state accepted by setState, or -1 before one is accepted; updatePlayer checks it to
     * avoid re-entering the drift states and to decide when to return to the driving state.
     */
    private int pendingState;
    // 24.8 fixed-point position
    public int fixedY;
    public int fixedX;
    /**
     * Grows by speed * stunTimer >> 7 each player frame while the engine follows the player;
     * slides and crashes reset it to 0.
     */
    public int progress;
    /**
     * Per-frame increment of fixedX in 1/256 pixel, so 512 moves the car two pixels a frame.
     */
    public int speed;
    /**
     * The speed that speed moves toward each frame, by an acceleration step when below it and by
     * brakeRate when above it.
     */
    public int targetSpeed;
    public int maxSpeed;
    public int acceleration;
    /**
     * speedTable[0] as of initRace; half of it is the threshold for the replay fast bit and for
     * the longer collision stun.
     */
    private int baseSpeed;
    /**
     * baseSpeed * 400 >> 8, about 1.56 times base: a baseSpeed of 512 gives 800. It caps
     * targetSpeed in time trials and picks the slide phase length.
     */
    public int topSpeed;
    public short[] speedTable;
    /**
     * Steering strength: the track's steerLimit, or altSteerLimit / 3 when flag 0x20 is set. It is
     * the base of the player's steer offset and the clamp on AI slopes.
     */
    public int drag;
    /**
     * Frames the current steering key has been held. Drift steering only starts after 9 frames,
     * and the count is capped at track.driftSteps.
     */
    private int slideCount;
    /**
     * Remaining turn steps; key 2 stores steps + 1000, so a count of 1020 means 20 steps in that
     * direction.
     */
    public int turnState;
    public boolean drifting;
    /**
     * Per-frame speed gain. It is zeroed by initRace, placeOnGrid and retire; opponents use
     * track.opponentAccel in its place when that is positive.
     */
    public int accelRate;
    /**
     * Per-frame speed loss when speed is above targetSpeed, derived in initRace as maxSpeed /
     * brakeFactor.
     */
    private int brakeRate;
    /**
     * Replaces accelRate while turbo is on and speed is above baseSpeed.
     */
    private int boostAccel;
    public boolean turboOn;
    public boolean nitroOn;
    public boolean swerving;
    /**
     * Set to 48 when a slide or crash starts and cleared when its phase ends. While it is non-zero
     * it scales progress or height change and blocks the turbo boost.
     */
    public int stunTimer;
    /**
     * Index into AiPath.currentPaths of the node the opponent steers toward.
     */
    public int pathIndex;
    /**
     * fixedY change applied every frame. While recoverTimer runs it is damped to 83% per frame,
     * and computeSteer or a bump sets it.
     */
    private int turnRate;
    /**
     * The player's fixedY change per steering frame. Edge contact reflects it at half size.
     */
    private int steerOffset;
    /**
     * Multiplier on an opponent's table speed. 0 stops the car and values above 1 add an extra
     * acceleration step.
     */
    public int speedScale;
    /**
     * Counted down once per opponent frame. While it is above 0 the acceleration step is tripled,
     * and at 1 speedScale returns to 1.
     */
    public int countdown;
    /**
     * Frames of post-collision recovery left. It keeps counting below zero, and only the values 0
     * and above damp turnRate.
     */
    private int recoverTimer;
    /**
     * Set to 8 when the rival touches both edges. Any positive value blocks the player's return to
     * driving state and holds the catch-up boost at 100 percent.
     */
    public int wallHits;
    private int lastAction;
    /**
     * Catch-up runs started so far. A run that pushes this past maxCatchUps stops the car instead
     * of boosting it.
     */
    public byte catchUps;
    public byte maxCatchUps;
    /**
     * Frames left in the current catch-up. While it is above 0 the boost multiplier applies
     * without checking the gap.
     */
    private short catchUpTimer;
    private short catchUpDuration;
    private boolean catchingUp;
    private boolean recovering;
    /**
     * Gap in pixels to the other car beyond which an opponent gets the catch-up boost.
     */
    private int maxDistance;
    /**
     * Gap in pixels below which, including negative gaps when this car is ahead, an opponent takes
     * slowMultiplier.
     */
    private int slowDistance;
    /**
     * Percentage applied to an opponent's target speed when it is neither boosting nor slowed,
     * picked from speedFactors by surface.
     */
    private int speedFactor;
    private short[] speedFactors;
    /**
     * Percentages; the scaled target is divided by 100 afterwards.
     */
    private int boostMultiplier;
    private int slowMultiplier;
    /**
     * 50 records of three shorts each: x with bit 15 as a fast flag, y and a ground mark. -1000
     * marks a slot not yet written.
     */
    public short[] replayBuffer;
    public int replayIndex;
    /**
     * Slipstream contact counter. It gains 3 per frame inside the slipstream and loses 1 per frame
     * while positive, so a net 2, capped at 150. The bonus lingers while it drains.
     */
    private short contactCount;
    /**
     * Once set, setState ignores changes and both update methods return 0 right after animating.
     */
    public boolean finished;
    /**
     * Added to the player's targetSpeed every frame after the surface and boost scaling.
     */
    public int extraSpeed;
    /**
     * Taken from startSlide for fast slides. A nitro press during such a slide sets flag 0x200
     * instead of starting nitro.
     */
    public boolean forcedExit;
    /**
     * Particle sprites drawn beside the car on action 16; loadSideParts fills them, and
     * positionSideParts skips both when leftSprite is null.
     */
    public Sprite rightSprite;
    public Sprite leftSprite;
    /**
     * Target point for computeSteer while the intro runs; placeOnGrid sets them to the car's grid
     * spot.
     */
    public int sideOffset;
    public int trackOffset;
    /**
     * Frames until the slide or crash phase ends; tickPhase counts it down.
     */
    private int phaseTimer;

    /**
     * Copies the sprite template for type and prepares an empty replay ring; the reserved
     * parameters are not read.
     */
    public RaceCar(int type, boolean reservedFlag, int reservedX, int reservedY, Sprite owner) {
        super(Sprite.templates[type]);
        animated = true;
        visible = true;
        // Stored before setState(0) below, because setState forwards each accepted state to owner.
        this.owner = owner;
        setState(0);
        animFrame = 0;
        Sprite.preload(type);
        pathIndex = 0;
        speedScale = 1;
        replayBuffer = new short[150];
        replayIndex = 0;
        for (int i = 0; i < replayBuffer.length; i++) {
            // Every slot starts as the -1000 empty marker, so unwritten records can be told apart
            // from real positions.
            replayBuffer[i] = -1000;
        }
        maxCatchUps = 3;
        catchUpDuration = 50;
        extraSpeed = 0;
        // Reset after setState(0) above, which had recorded 0.
        pendingState = -1;
        rightSprite = null;
        leftSprite = null;
    }

    /**
     * Puts the car at a pixel position at base speed: startX 100 gives fixedX 25600. It also
     * clears turn and stun state.
     */
    public final void resetAt(Track track, int startX, int startY) {
        posX = startX;
        fixedX = posX << 8;
        posY = startY;
        fixedY = posY << 8;
        visible = true;
        speed = track.speedTable[0];
        targetSpeed = speed;
        speedScale = 1;
        pathIndex = 0;
        speedTable = track.speedTable;
        // Flag 0x20 selects the alternate steering limit, divided by 3.
        if((flags & 0x20) != 0)
            drag = track.altSteerLimit / 3;
        else
            drag = track.steerLimit;
        turnState = 0;
        stunTimer = 0;
    }

    public final void applyTrackSettings(Track track) {
        // Loads the track's speed-balancing parameters used by updateOpponent and restarts the
        // catch-up count.
        maxDistance = track.maxDistance;
        slowDistance = track.slowDistance;
        speedFactors = track.speedFactors;
        boostMultiplier = track.boostMultiplier;
        slowMultiplier = track.slowMultiplier;
        maxCatchUps = track.maxCatchUps;
        // The catch-up run length comes from the track's fallLimit.
        catchUpDuration = (short) track.fallLimit;
        catchUps = 0;
        catchUpTimer = 0;
        catchingUp = false;
        // Clearing bits 0x80 and 0x40 ends any slide or crash lock, so updates can steer and
        // change speed again.
        flags &= ~0xc0;
        loadSideParts(track, false);
    }

    /**
     * Gives an opponent a speed multiplier for a number of frames. The player uses (3, 4) on the
     * rival, giving speedScale 3 and tripled acceleration until countdown runs down.
     */
    public final void setRaceParams(int newSpeedScale, int newCountdown) {
        countdown = newCountdown;
        speedScale = newSpeedScale;
    }

    /**
     * Actions 16 and 1 come from the rough and hard surface bits of collisionFlags and select the
     * track's driving state; any other action selects state 1.
     */
    public final void updateState(int action, Track track) {
        if(action == 16 || action == 1)
            setState(track.drivingState);
        else
            setState(1);
    }

    /**
     * Accepts a change only when the state differs and the car is not finished. It records
     * pendingState, sets the owner first and then this sprite, and calls update so the new frame
     * shows at once.
     */
    public final void setState(int newState) {
        if(state == newState || finished)
            return;
        pendingState = newState;
        owner.setState(newState);
        super.setState(newState);
        update();
    }

    /**
     * Starts the slide phase: bit 0x80 marks it running and bit 0x40 is cleared. Above half
     * topSpeed it lasts 3 frames and keeps forceExit; otherwise it lasts 6.
     */
    public final void startSlide(boolean forceExit) {
        flags |= 0x80;
        flags &= ~0x40;
        setState(4);
        progress = 0;
        heightFixed = 0;
        stunTimer = 48;
        // For example, with topSpeed 800 a speed of 401 gives the short 3-frame phase.
        if(speed > topSpeed >> 1) {
            phaseTimer = 3;
            forcedExit = forceExit;
        } else {
            phaseTimer = 6;
        }
    }

    /**
     * Like a fast slide but in state 52, always 3 frames long and without forced exit.
     */
    public final void startCrash() {
        flags |= 0x80;
        flags &= ~0x40;
        setState(52);
        progress = 0;
        heightFixed = 0;
        stunTimer = 48;
        phaseTimer = 3;
        forcedExit = false;
    }

    /**
     * Ends the slide or crash phase when phaseTimer reaches 0: it sets both lock bits, clears the
     * stun, and picks the follow-up state and, for the player, the camera zoom target.
     */
    private void tickPhase(boolean isPlayer) {
        phaseTimer--;
        if(phaseTimer == 0) {
            // Taken to -1 so the zero test cannot fire again; with both bits set the callers no
            // longer call this method either.
            phaseTimer--;
            flags |= 0xc0;
            stunTimer = 0;
            if(isPlayer) {
                // A player in nitro (turboOn and nitroOn both set) gets the widest zoom;
                // otherwise the state depends on being above half of topSpeed.
                if(turboOn && nitroOn) {
                    setState(48);
                    RaceEngine.instance.cameraZoomTarget = 30720;
                } else if(speed > topSpeed >> 1) {
                    setState(23);
                    RaceEngine.instance.cameraZoomTarget = 20480;
                } else {
                    setState(22);
                    RaceEngine.instance.cameraZoomTarget = 20480;
                }
            } else {
                setState(22);
            }
        }
    }

    /**
     * Runs one player frame: input and surface set targetSpeed and the steering, speed approaches
     * the target, the position is integrated and clamped, and a replay record is written. It
     * returns the surface action so the caller can react to it.
     */
    public final int updatePlayer(RaceEngine engine, Track track, int offsetY) {
        // Cleared each frame; obstacle, hard-surface and collision branches set it again.
        RaceEngine.vibrating = false;
        // Captured before this frame's input changes nitroOn, so a nitro frame can pick state 32
        // for a continued boost or 15 for a fresh one.
        boolean wasNitro = nitroOn;
        update();
        owner.update();

        int action = 0;

        if(finished) return 0;

        // Non-zero while either lock bit is set. Locked frames skip steering and speed changes but
        // still move the car.
        int locked = 0;
        short mark = (short)track.roadMark;
        if(!engine.introRunning) {
            int keys = engine.keyMask;
            boolean resetSpeed = true;
            // Bits 2 and 4 of the result are road edges and the remaining bits form the action; 32
            // is a drift surface, 16 rough and 1 hard.
            int surface = track.collisionFlags(posX, (fixedY >> 8) + offsetY, true);
            int steered = 0;
            RaceCar rival = engine.rival;
            short steps = track.turnSteps;

            locked = (flags & 0xc0) != 0 ? 1 : 0;
            int sliding = (flags & 0x80) != 0 ? 1 : 0;
            int edgeHits = 0;
            // Only bit 0x80 alone means the phase is still counting down.
            if((flags & 0xc0) == 0x80) {
                tickPhase(true);
            }

            // A surface with both 0x20 and 0x04 set, while a shadow sprite exists, clears that
            // tile and is handled as empty this frame.
            boolean shadowShape = (RaceEngine.instance.shadowSprite != null && (surface & 0x24) == 0x24);
            if(shadowShape) {
                track.clearTile(posX, posY, true);
                surface = 0;
            }

            int edge = surface & 6;
            action = surface & ~6;
            if((edge & 4) != 0)
                edgeHits += 2;
            if((edge & 2) != 0)
                edgeHits++;

            // edgeHits is 1 for bit 2, 2 for bit 4 and 3 for both. A single edge reflects an
            // offset pointing into it at half size, so -40 becomes 20.
            switch(edgeHits) {
                case 1:
                    if(steerOffset < 0)
                        steerOffset = -(steerOffset >> 1);
                    edge = 2;
                    swerving = false;
                    break;

                case 2:
                    if(steerOffset > 0)
                        steerOffset = -(steerOffset >> 1);
                    edge = 4;
                    swerving = false;
                    break;

                case 3:
                    if(locked == 0)
                    {
                        if(steerOffset != 0)
                            steerOffset = -(steerOffset >> 1);
                        swerving = false;
                        // When touching both edges, the car's position within its tile picks one
                        // edge: below the tile's midpoint counts as edge 2.
                        int tileOffset = (posY + offsetY) % TileMap.tileSize;
                        if(tileOffset > TileMap.tileSize >> 1)
                        {
                            edge = 2;
                            if(state != 5)
                                setState(5);
                            break;
                        }
                        edge = 4;
                        if(state != 6)
                            setState(6);
                    }
                    break;

                default:
                    break;
            }

            // Input is read only once the engine's input delay has gone negative.
            if(engine.inputDelay < 0) {
                drifting = action == 32;
                if(edge == 2) {
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    if(state == 21 || state == 15 || state == 32) {
                        setState(1);
                    }
                    // Edge contact cancels all boosts, drops any boost state back to 1, and resets
                    // the zoom target.
                    RaceEngine.instance.cameraZoomTarget = RaceEngine.instance.track.slipstreamBonus != 0 ? 20480 : 14080;
                } else if(edge == 4) {
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    if(state == 21 || state == 15 || state == 32) {
                        setState(1);
                    }
                    engine.cameraZoomTarget = 14080;
                }

                if(locked == 0) {
                    heightFixed = 0;

                    if(!recovering) {
                        // Key 4 steers toward negative y. On a drift surface nothing new is set
                        // for the first nine held frames, and fixedY keeps moving by the previous
                        // steerOffset.
                        if(edge != 2 && (keys & 4) != 0)
                        {
                            engine.idleFrames = 0;
                            slideCount++;
                            if(drifting)
                            {
                                if(slideCount > 9)
                                {
                                    steps = track.driftSteps;
                                    if(slideCount > steps)
                                        slideCount = steps;
                                    // Example: drag 100, speed 600, steps 20 and slideCount 10
                                    // give -(100 + 10 * 200 / 20) = -200.
                                    steerOffset = -(drag + (slideCount * (speed / 3)) / steps);
                                }
                            } else
                            {
                                steps = track.turnSteps;
                                steerOffset = -(drag + speed / 3);
                            }
                            fixedY += steerOffset;
                            swerving = swerving || turboOn;
                            nitroOn = false;
                            turboOn = false;
                            // Clears key bits 1 and 0x10 so a held turbo or nitro key does not
                            // start a boost while steering.
                            engine.keyMask &= ~0x11;
                            turnState = steps;
                            steered = 1;
                            if(drifting)
                            {
                                // The drift state is entered only on the first held frame.
                                if(slideCount == 1 && pendingState != 24)
                                    setState(24);
                            } else
                            if(state != 17)
                                setState(17);
                        }
                        // Key 2 mirrors key 4 toward positive y.
                        if(edge != 4 && (keys & 2) != 0)
                        {
                            engine.idleFrames = 0;
                            slideCount++;
                            if(drifting)
                            {
                                if(slideCount > 9)
                                {
                                    steps = track.driftSteps;
                                    if(slideCount > steps)
                                        slideCount = steps;
                                    steerOffset = drag + (slideCount * (speed / 3)) / steps;
                                }
                            } else
                            {
                                steps = track.turnSteps;
                                steerOffset = drag + speed / 3;
                            }
                            fixedY += steerOffset;
                            swerving = swerving || turboOn;
                            nitroOn = false;
                            turboOn = false;
                            engine.keyMask &= ~0x11;
                            // values above 1000 mark a right turn
                            turnState = steps + 1000;
                            // With zero steps the marker alone would be 1000, which is stored as 0
                            // so it does not read as a turn.
                            if(turnState == 1000)
                                turnState = 0;
                            steered = 1;
                            if(drifting)
                            {
                                if(slideCount == 1 && pendingState != 25)
                                    setState(25);
                            } else
                            if(state != 16)
                                setState(16);
                        }
                    }

                    // With no key held, a drift carries on: each frame moves by speed/6 plus a
                    // share of drag that shrinks with the steps left.
                    if(steered == 0)
                    {
                        slideCount = 0;
                        steerOffset = 0;
                        if(drifting && turnState > 0)
                        {
                            int remaining;
                            int drift;
                            if((remaining = turnState) > 1000)
                            {
                                remaining -= 1000;
                                // steps is track.turnSteps here because no key reassigned it.
                                // Example: turnState 1020, drag 100, steps 20 and speed 600 give
                                // 100 + 20 * 100 / 20 = 200.
                                drift = speed / 6 + remaining * drag / steps;
                            } else
                            {
                                drift = -(speed / 6 + remaining * drag / steps);
                            }
                            turnState--;
                            if(turnState == 1000)
                                turnState = 0;
                            fixedY += drift;
                        }
                        RaceEngine.instance.cameraZoomTarget = RaceEngine.instance.track.slipstreamBonus != 0 ? 20480 : 14080;
                        // Returns to the surface driving state only from a requested state above 2
                        // that is not a boost, drift, edge or (in time trial) slide state, off
                        // drift surfaces and with no wall hits.
                        if((!Track.timeTrial || pendingState != 4) && action != 32 && pendingState > 2 && pendingState != 21 && pendingState != 15 && pendingState != 32 && pendingState != 6
                                && pendingState != 5 && wallHits <= 0)
                        {
                            updateState(action, track);
                            if(swerving)
                            {
                                swerving = false;
                                // A pending swerve turns into a turbo key press for the checks
                                // below.
                                keys |= 1;
                            }
                        }
                    }

                    if(drifting)
                        mark = (short)track.dirtMark;
                } else {
                    // While locked, half of the last steer offset keeps the car sliding sideways.
                    fixedY += steerOffset / 2;
                    effectType = 0;
                }

                // Braking targets speedTable[3], and clearing resetSpeed stops the surface
                // branches from overwriting that target.
                if(!brakeDisabled && (keys & 8) != 0) {
                    engine.idleFrames = 0;
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    resetSpeed = false;
                    engine.cameraZoomTarget = 7680;
                    targetSpeed = speedTable[3];
                    if(state == 21 || state == 15 || state == 32)
                        updateState(action, track);
                } else if((keys & 0x10) != 0 && track.slipstreamBonus == 0 && !track.chaseMode) {
                    engine.idleFrames = 0;
                    if(sliding != 0 && forcedExit)
                        flags |= 0x200;
                    else if(engine.nitroLevel > 0 && (edge & 6) == 0) {
                        wasNitro = nitroOn;
                        nitroOn = true;
                        turboOn = true;
                    }
                } else if((keys & 1) != 0) {
                    engine.idleFrames = 0;
                    if((edge & 6) == 0)
                        turboOn = true;
                    swerving = false;
                }
            }
            if(locked == 0) {
                boolean hitObstacle;
                // Nitro ignores the surface action and obstacle checks.
                if(turboOn && nitroOn) {
                    action = 0;
                    hitObstacle = false;
                } else {
                    hitObstacle = track.hitsEdge(this, false);
                }
                if(action == 16 || hitObstacle) {
                    if(hitObstacle)
                        engine.setPendingAction(1);
                    if(hitObstacle)
                        RaceEngine.vibrating = true;
                    short roughLimit = speedTable[1];
                    // Rough ground caps the target at speedTable[1]. Without braking the target is
                    // set to it even when it was lower.
                    if(targetSpeed > roughLimit || resetSpeed)
                        targetSpeed = roughLimit;
                    effectType = track.roughEffect;
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    engine.keyMask &= ~0x11;
                    mark = (short)track.dirtMark;
                    RaceEngine.instance.cameraZoomTarget = RaceEngine.instance.track.slipstreamBonus != 0 ? 20480 : 14080;
                    if((state == 2 || state == 15 || state == 32 || state == 21) && state != track.drivingState)
                        setState(track.drivingState);
                } else
                if(action == 1) {
                    engine.setPendingAction(1);
                    RaceEngine.vibrating = true;
                    targetSpeed = speedTable[2];
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    effectType = track.roughEffect;
                    engine.keyMask &= ~0x11;
                    mark = (short)track.dirtMark;
                    RaceEngine.instance.cameraZoomTarget = RaceEngine.instance.track.slipstreamBonus != 0 ? 20480 : 14080;
                    if(state != track.drivingState && steered == 0 && !recovering) {
                        setState(track.drivingState);
                    }
                    // On the first hard-surface frame, a rival that is not recovering, has
                    // finished its countdown and is within one screen width gets speedScale 3 for
                    // four countdown frames.
                    if(lastAction == 0 && !rival.recovering && rival.countdown < 0 && Math.abs(posX - rival.posX) < MainCanvas.width)
                        rival.setRaceParams(3, 4);
                } else {
                    effectType = track.roadEffect;
                    if(state == 2)
                        setState(1);
                    if(resetSpeed)
                        targetSpeed = speedTable[0];
                }
                int accel = accelRate;
                // idleFrames counts frames without turbo, and plain turbo also counts. More than
                // 120 drops the target to speedTable[2] and cancels boosts.
                if(!turboOn)
                    engine.idleFrames++;
                if(engine.idleFrames > 120) {
                    targetSpeed = speedTable[2];
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                    engine.cameraZoomTarget = 7680;
                }
                if(turboOn && stunTimer == 0) {
                    if(engine.nitroLevel > 0 && nitroOn) {
                        engine.idleFrames = 0;
                        engine.nitroLevel--;
                        // Nitro costs one level per frame and scales the target by 348/256: 512
                        // becomes 696.
                        targetSpeed = targetSpeed * 348 >> 8;
                        if(state != 15 && state != 32)
                        {
                            if(wasNitro)
                                setState(32);
                            else
                                setState(15);
                        }
                        RaceEngine.instance.cameraZoomTarget = 30720;
                    } else {
                        engine.idleFrames++;
                        // Turbo scales by 300/256 (512 becomes 600), or by 264/256 (512 becomes
                        // 528) when the track has a hazard.
                        targetSpeed = targetSpeed * (track.hazard == null ? 300 : 264) >> 8;
                        if(state != 21)
                            setState(21);
                        engine.cameraZoomTarget = 20480;
                    }
                    // In nitro above baseSpeed, acceleration switches to boostAccel.
                    if(speed > baseSpeed)
                        accel = boostAccel;
                }
                targetSpeed += extraSpeed;
                if(track.slipstreamBonus != 0) {
                    // Inside the rival's slipstream the counter grows, and reaching slipstreamFull
                    // sets pending action 0. Behind the rival with too little contact it sets
                    // action 1 with vibration.
                    if(engine.inSlipstream(rival, posX, posY + offsetY)) {
                        contactCount += 3;
                        if(contactCount >= engine.track.slipstreamFull)
                            engine.setPendingAction(0);
                        if(contactCount > 150)
                            contactCount = 150;
                    } else
                    if(fixedX <= rival.fixedX && contactCount < engine.track.slipstreamLimit)
                    {
                        engine.setPendingAction(1);
                        RaceEngine.vibrating = true;
                    } else
                    {
                        engine.setPendingAction(0);
                    }
                }
                if(contactCount > 0)
                {
                    targetSpeed += track.slipstreamBonus;
                    contactCount--;
                }
                // The target never drops below 1.
                if(targetSpeed < 1)
                    targetSpeed = 1;
                if(Track.timeTrial && targetSpeed > topSpeed)
                    targetSpeed = topSpeed;
                if(targetSpeed > speed)
                {
                    if(recovering)
                    {
                        // Recovering closes a third of the gap: speed 300 toward 600 gains 100.
                        speed += (targetSpeed - speed) / 3;
                    } else
                    {
                        speed += accel;
                    }
                    if(speed > targetSpeed)
                        speed = targetSpeed;
                } else {
                    speed -= brakeRate;
                    if(speed < targetSpeed)
                        speed = targetSpeed;
                }
            }
            if(track.chaseMode && engine.rival.fixedX < fixedX)
                engine.cameraZoomTarget = 43520;
            // Centered camera overrides the zoom target with half the screen width in 24.8.
            if(track.centerCamera)
                engine.cameraZoomTarget = (RaceEngine.screenWidth >> 1) << 8;
            recoverTimer--;
            if(recoverTimer >= 0)
            {
                // Damps the collision turn: 1000 becomes 830, then 688, until recoverTimer reaches
                // 0.
                turnRate = (turnRate * 83) / 100;
                if(recoverTimer == 0)
                {
                    turnRate = 0;
                    recovering = false;
                }
            }
        } else {
            // During the intro the car steers toward its grid spot in sideOffset/trackOffset.
            turnRate = computeSteer(sideOffset, trackOffset, posX, fixedY >> 8, false);
        }
        fixedY += turnRate;
        engine.updateEngineSound(nitroOn ? 4 : 24, 12, true);
        fixedX += speed;
        // During a slide or crash the forward motion also feeds progress or height: speed 512 with
        // stunTimer 48 adds 192.
        if(engine.followingPlayer)
            progress += speed * stunTimer >> 7;
        else
            heightFixed -= speed * stunTimer >> 7;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        if(!engine.introRunning) {
            int row;
            // Keeps the row between 12 + bonusCounter and 10 pixels above the main layer's bottom.
            // With offsetY 0 and bonusCounter 0, row 8 snaps to fixedY 12 << 8.
            if((row = posY + offsetY) < 12 + engine.bonusCounter) {
                fixedY = (12 + engine.bonusCounter - offsetY) << 8;
                posY = fixedY >> 8;
            } else
            if(row > track.mainLayer.pixelHeight - 10) {
                fixedY -= (row - track.mainLayer.pixelHeight + 10) << 8;
                posY = fixedY >> 8;
            }
        }
        heightFixed += heightSpeed << 8;
        positionSideParts(action, lastAction, offsetY);
        // replay record: x with bit 15 set when fast, y, ground mark
        int fastBit = speed > baseSpeed >> 1 ? 32768 : 0;
        // No fast flag while locked or stunned.
        if(locked != 0 || stunTimer != 0)
            fastBit = 0;
        replayBuffer[replayIndex++] = (short)(posX | fastBit);
        replayBuffer[replayIndex++] = (short)posY;
        replayBuffer[replayIndex++] = mark;
        // 150 is a multiple of 3, so a record never straddles the wrap.
        if(replayIndex >= 150)
            replayIndex = 0;
        // Nitro ends once the engine's nitro level is used up.
        if(engine.nitroLevel <= 0 && nitroOn)
            nitroOn = false;
        lastAction = action;
        return action;
    }

    /**
     * Shows both side sprites on the frame the car enters, stays on or leaves action 16, and while
     * the left sprite still plays state 2. They restart at state 0 on entry, switch to 2 on exit,
     * and sit 18 pixels behind the car, one above and one below it.
     */
    private void positionSideParts(int action, int previousAction, int offsetY) {
        if(leftSprite != null) {
            boolean shown = action == 16 || previousAction == 16 || leftSprite.state == 2;
            leftSprite.visible = shown;
            rightSprite.visible = shown;
            if(action == 16 && previousAction != 16) {
                leftSprite.setState(0);
                rightSprite.setState(0);
            } else
            if(action != 16 && previousAction == 16) {
                leftSprite.setState(2);
                rightSprite.setState(2);
            }
            leftSprite.update();
            rightSprite.update();
            leftSprite.posX = posX - 18;
            rightSprite.posX = posX - 18;
            leftSprite.posY = (posY + offsetY + 9);
            rightSprite.posY = (posY + offsetY - 8);
        }
    }

    /**
     * Runs one AI frame: path nodes give a steering slope, surface and gap to other give a target
     * speed, position is integrated, and, when checkCollision is set, a bump with other is
     * resolved. Returns the surface action.
     */
    public final int updateOpponent(RaceEngine engine, Track track, int offsetY, boolean followPath, RaceCar other, boolean checkCollision) {
        update();
        owner.update();
        int action = 0;
        if(finished)
            return 0;
        int locked = 0;
        short mark = (short)track.roadMark;
        if(!engine.introRunning) {
            countdown--;
            if(countdown == 1)
                speedScale = 1;
            int newNode = 0;

            AiPath[] nodes = AiPath.currentPaths;
            int pathX = posX;

            // Passing a node's x moves to the next: with no branches the paths shift by layerWidth
            // and indexing restarts at 0, otherwise a random branch index is read from pathData.
            if(nodes.length > 0 && followPath) {
                AiPath node = nodes[pathIndex];
                if(track.bridgeLayer > -1)
                    pathX -= track.layerWidth;
                if(pathX > node.pos) {
                    if(node.branchCount == 0) {
                        AiPath.shift(track.layerWidth);
                        pathIndex = 0;
                    } else {
                        int random = RaceEngine.nextRandom(8) % node.branchCount;
                        pathIndex = AiPath.pathData[node.branchStart + random];
                    }
                    newNode = 1;
                    // computeSteer divides by speed, so a stopped car reaching a node is given
                    // speed 1.
                    if(speed == 0)
                        speed = 1;
                }
            }

            locked = (flags & 0xc0) != 0 ? 1 : 0;
            // Only the rival passes true as the third collisionFlags argument.
            int surface = track.collisionFlags(posX, (fixedY >> 8) + offsetY, this == engine.rival);
            if((flags & 0xc0) == 0x80) {
                tickPhase(false);
            }

            boolean shadowShape = (RaceEngine.instance.shadowSprite != null) && ((surface & 0x24) == 0x24);
            if(shadowShape) {
                track.clearTile(posX, posY, false);
                surface = 0;
            }

            int edge = surface & 6;
            action = surface & ~6;
            int onDrift = (action == 32) ? 1 : 0;
            int edgeHits = 0;
            // Only the rival bounces off edges. turnRate is reflected at half size with at least
            // 256 (one pixel per frame) away from the edge: -1000 becomes 500 and -200 becomes
            // 256.
            if(this == engine.rival) {
                if((edge & 4) != 0)
                    edgeHits += 2;
                if((edge & 2) != 0)
                    edgeHits++;
                switch(edgeHits) {
                    case 3:
                        if(locked == 0) {
                            if(turnRate <= 0) {
                                turnRate = -(turnRate >> 1);
                                if(turnRate < 256)
                                    turnRate = 256;
                            } else
                            if(turnRate > 0) {
                                turnRate = -(turnRate >> 1);
                                if(turnRate > -256)
                                    turnRate = -256;
                            }
                            int tileOffset = posY % TileMap.tileSize;
                            if(tileOffset > TileMap.tileSize >> 1)
                            {
                                edge = 2;
                                if(state != 5)
                                    setState(5);
                            } else
                            {
                                edge = 4;
                                if(state != 6)
                                    setState(6);
                            }
                            // Marks wall contact; a positive wallHits holds the catch-up boost at
                            // 100.
                            wallHits = 8;
                        }
                        break;
                    case 2:
                        if(turnRate >= 0) {
                            turnRate = -(turnRate >> 1);
                            if(turnRate > -256)
                                turnRate = -256;
                        }
                        break;

                    case 1:
                        if(turnRate <= 0) {
                            turnRate = -(turnRate >> 1);
                            if(turnRate < 256)
                                turnRate = 256;
                        }
                        break;

                    default:
                        break;
                }
            }
            effectType = 0;
            // Speed targets change only while unlocked and not on an edge. A car whose targetSpeed
            // reached 0, as after its catch-ups run out, skips the target step and brakes toward
            // 0.
            if(locked == 0 && edgeHits == 0) {
                if(targetSpeed > 0) {
                    if(action == 16 || track.hitsEdge(this, false)) {
                        // Table speed times speedScale; the matching percentage is picked for the
                        // gap step below.
                        targetSpeed = speedTable[1] * speedScale;
                        speedFactor = speedFactors[1];
                        nitroOn = false;
                        turboOn = false;
                        effectType = track.roughEffect;
                        mark = (short)track.dirtMark;
                        if(state == 1 && state != track.drivingState)
                            setState(track.drivingState);
                    } else if(action == 1) {
                        targetSpeed = speedTable[2] * speedScale;
                        speedFactor = speedFactors[2];
                        nitroOn = false;
                        turboOn = false;
                        effectType = track.roughEffect;
                        mark = (short)track.dirtMark;
                        if(state == 1 && state != track.drivingState)
                            setState(track.drivingState);
                    } else {
                        effectType = track.roadEffect;
                        targetSpeed = speedTable[0] * speedScale;
                        speedFactor = speedFactors[0];
                        if(state == 2)
                            setState(1);
                        if(onDrift != 0)
                            mark = (short)track.dirtMark;
                    }
                    // A stopped car still gets target 1 so it creeps forward.
                    if(speedScale == 0) {
                        targetSpeed = 1;
                    } else {
                        heightFixed = 0;
                        // distance to the other car in whole pixels; multipliers are percentages
                        int gap = (other.fixedX - fixedX >> 8);
                        // While a catch-up runs, the boost holds only while wallHits is below 1;
                        // with wall hits it is 100, unchanged speed.
                        if(catchUpTimer > 0) {
                            // Example: a base of 512 with boostMultiplier 130 gives 512 * 130 /
                            // 100 = 665.
                            catchUpTimer--;
                            if(wallHits < 1)
                                targetSpeed *= boostMultiplier;
                            else
                                targetSpeed *= 100;

                            if(catchUpTimer == 0)
                                catchingUp = false;
                        } else
                        if(gap > maxDistance && catchUps <= maxCatchUps) {
                            targetSpeed *= boostMultiplier;
                            if(catchingUp == false)
                            {
                                catchUps++;
                                catchingUp = true;
                                catchUpTimer = catchUpDuration;
                                if(catchUps > maxCatchUps)
                                {
                                    targetSpeed = 0;
                                    speedScale = 0;
                                    // A stopped opponent outside time trial, before the last
                                    // section and at or behind the qualifying place marks
                                    // Track.opponentOut.
                                    if(!Track.timeTrial && engine.sectionIndex < engine.sections.length - 1 && racerIndex >= engine.qualifyingPlace)
                                        Track.opponentOut = true;
                                } else
                                if(state != 21)
                                {
                                    setState(21);
                                }
                            }
                        } else
                        if(gap < slowDistance)
                        {
                            targetSpeed *= slowMultiplier;
                            if(state == 21 || state == 15 || state == 32)
                                updateState(action, track);
                        } else
                        {
                            targetSpeed *= speedFactor;
                            // Flag 0x100, set by a side push, keeps the road frame from forcing
                            // state 21.
                            if(action == 0 && state != 21 && (flags & 0x100) == 0)
                                setState(21);
                        }
                        targetSpeed /= 100;
                    }
                }
                // The rival, when no more than 80 pixels behind other on a track with no hazard,
                // may aim for at most twice other's speed.
                if(this == engine.rival && track.hazard == null && posX > other.posX - 80 && targetSpeed > other.speed << 1)
                    targetSpeed = other.speed << 1;
                int previousSpeed = speed;
                if(targetSpeed > speed) {
                    if(recovering && engine.inputDelay < 1)
                        speed += (targetSpeed - speed) / 3;
                    else if(countdown > 0)
                        speed += 3 * (track.opponentAccel <= 0 ? accelRate : track.opponentAccel);
                    else
                        speed += track.opponentAccel <= 0 ? accelRate : track.opponentAccel;
                    // A speedScale above 1 doubles the acceleration step; during countdown it
                    // is tripled instead.
                    if(speedScale > 1)
                        speed += track.opponentAccel <= 0 ? accelRate : track.opponentAccel;
                    if(speed > targetSpeed)
                        speed = targetSpeed;
                } else
                {
                    if(recovering)
                    {
                        int excess = speed - targetSpeed;
                        // Recovering sheds a seventh of the excess: 700 toward 0 loses 100.
                        speed -= excess / 7;
                    } else
                    {
                        speed -= brakeRate;
                    }
                    if(speed < targetSpeed)
                        speed = targetSpeed;
                }
                recoverTimer--;
                if(recoverTimer >= 0)
                {
                    turnRate = (turnRate * 83) / 100;
                    if(recoverTimer == 0)
                    {
                        recovering = false;
                        // When recovery ends the car re-aims at its current node if one exists;
                        // otherwise the turn stops.
                        if(nodes != null && nodes.length > pathIndex)
                            newNode = 1;
                        else
                            turnRate = 0;
                    }
                }
                // Edge contact pushes the car away from the edge by half its speed.
                if(edge == 2)
                {
                    fixedY += speed >> 1;
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                } else if(edge == 4) {
                    fixedY -= speed >> 1;
                    swerving = false;
                    nitroOn = false;
                    turboOn = false;
                }
                if(speed > 0 && !recovering && locked == 0) {
                    // The slope is recomputed on reaching a new node or whenever the speed
                    // changed, since the slope depends on speed.
                    boolean resteer = (newNode != 0 && recoverTimer < 0) || (speed != previousSpeed && nodes.length > 0);
                    if(resteer)
                    {
                        AiPath node = nodes[pathIndex];
                        turnRate = computeSteer(node.pos, node.targetY, pathX, posY, true);
                    }
                }
            }
        } else {
            turnRate = computeSteer(sideOffset, trackOffset, posX, (fixedY >> 8), false);
        }
        fixedY += turnRate;
        fixedX += speed;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        // Unlike updatePlayer, posY here includes offsetY.
        posY += offsetY;
        heightFixed += heightSpeed << 8;
        int fastBit = speed > baseSpeed >> 1 ? 32768 : 0;
        if(locked != 0)
            fastBit = 0;
        replayBuffer[replayIndex++] = (short)(posX | fastBit);
        replayBuffer[replayIndex++] = (short)posY;
        replayBuffer[replayIndex++] = mark;
        if(replayIndex >= 150)
            replayIndex = 0;
        if(!engine.introRunning) {
            // other's posY is shifted into the same frame of reference for overlaps and restored
            // after the bump.
            other.posY += offsetY;
            int canCollide = (other.flags & 0x40) == 0 && (flags & 0x40) == 0 ? 1 : 0;
            // Bumps need collisions requested, recovery nearly over and neither car carrying flag
            // 0x40.
            if(checkCollision && recoverTimer < 2 && canCollide != 0 && overlaps(other)) {
                // The car behind takes the bump (speed loss) and the one ahead takes the push
                // (speed gain); pushes of more than 2 pixels also give the pushed car a sideways
                // state and flag 0x100.
                if(other.fixedX < fixedX) {
                    // other is behind: it loses speed and turns by the lateral gap over
                    // turnDivisor, its boosts are cancelled and the engine's key bits 1 and 0x10
                    // are cleared.
                    other.applyCollision(other.fixedY - fixedY, RaceEngine.turnDivisor, speed, track.bumpSpeedLoss, true);
                    other.swerving = false;
                    other.nitroOn = false;
                    other.turboOn = false;
                    engine.keyMask &= ~0x11;
                    other.updateState(action, track);
                    int push = fixedY - other.fixedY;
                    applyPush(push, RaceEngine.bumpSpeed, other.speed, track.pushSpeedGain);
                    // Pushes wider than 2 pixels also set flag 0x100 and state 27 or 28 depending
                    // on the sign.
                    if(Math.abs(push) >> 8 > 2)
                    {
                        flags |= 0x100;
                        setState(push > 0 ? 27 : 28);
                    }
                } else {
                    applyCollision(fixedY - other.fixedY, RaceEngine.turnDivisor, other.speed, track.bumpSpeedLoss, true);
                    int push = (other.fixedY - fixedY);
                    other.applyPush(push, RaceEngine.bumpSpeed, speed, track.pushSpeedGain);
                    if(Math.abs(push) >> 8 > 2)
                    {
                        other.flags |= 0x100;
                        other.setState(push > 0 ? 27 : 28);
                        other.swerving = false;
                        other.nitroOn = false;
                        other.turboOn = false;
                    }
                }
            }
            other.posY -= offsetY;
            // offsetY is already included in posY.
            positionSideParts(action, lastAction, 0);
        }
        lastAction = action;
        return action;
    }

    /**
     * Returns the fixedY step per frame that reaches targetY by the time the car covers the
     * distance to targetX, and picks turn state 16 or 17 for slopes beyond ±320 unless drifting.
     */
    private final int computeSteer(int targetX, int targetY, int fromX, int fromY, boolean clamp) {
        // frames needed to reach the target at the current speed
        int frames;
        if((frames = ((targetX - fromX << 8) / speed)) <= 0)
            frames = 1;
        // Example: 100 pixels ahead at speed 512 gives 50 frames; 20 pixels aside gives 5120 / 50
        // = 102. Targets at or behind fromX use 1 frame.
        int slope = ((targetY - fromY << 8) / frames);
        // AI slopes are clamped to ±drag.
        if(clamp) {
            if(slope > drag)
                slope = drag;
            else if(slope < -drag)
                slope = -drag;
        }
        if(state != 24 && state != 25) {
            if(slope > 320) {
                if(state != 16)
                    setState(16);
            } else if(slope < -320) {
                if(state != 17)
                    setState(17);
            }
        }
        return slope;
    }

    /**
     * Bumped car: recovers for 3 frames, or 6 when the other car is above half baseSpeed. It turns
     * by delta * 10 / divisor and loses speedDrop percent of speedRef, not below 256. Example:
     * speedRef 600, speedDrop 20 costs 120.
     */
    public final void applyCollision(int delta, int divisor, int speedRef, int speedDrop, boolean useStun) {
        int stunTicks = 3;
        if(speedRef > baseSpeed >> 1)
            stunTicks = 6;
        recoverTimer = stunTicks;
        turnRate = delta * 10 / divisor;
        speed -= (speedRef * speedDrop) / 100;
        if(speed < 256)
            speed = 256;
        swerving = false;
        nitroOn = false;
        turboOn = false;
        if(useStun)
            recovering = true;
        // Only the player's bump sets vibration.
        if(this == RaceEngine.instance.player) {
            RaceEngine.vibrating = true;
        }
        if((flags & 0x20) != 0) {
            RaceEngine.instance.cameraZoomTarget = RaceEngine.instance.track.slipstreamBonus != 0 ? 20480 : 14080;
        }
    }

    /**
     * Pushed car: same recovery and turn as applyCollision but gains speedDrop percent of
     * speedRef, and always enters recovery.
     */
    private void applyPush(int delta, int divisor, int speedRef, int speedDrop) {
        int stunTicks = 3;
        if(speedRef > baseSpeed >> 1)
            stunTicks = 6;
        recoverTimer = stunTicks;
        turnRate = delta * 10 / divisor;
        speed += (speedRef * speedDrop) / 100;
        nitroOn = false;
        turboOn = false;
        recovering = true;
    }

    /**
     * Prepares the car for a race: the gear picks maxSpeed, and the rates are maxSpeed divided by
     * the given factors. maxSpeed 800 with brakeFactor 40 gives brakeRate 20.
     */
    public final void initRace(Track track, int gearIndex, int gridSlot, int accelFactor, int brakeFactor, int boostAccelFactor) {
        speedTable = track.speedTable;
        if((flags & 0x20) != 0)
            drag = track.altSteerLimit / 3;
        else
            drag = track.steerLimit;
        turnState = 0;
        stunTimer = 0;
        // three cars per grid row
        fixedX = (track.startX + ((gridSlot / 3) * 70)) << 8;
        fixedY = (track.startY + (((gridSlot % 3) * 36) - 36) + 5) << 8;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        sideOffset = 0;
        trackOffset = 0;
        progress = 0;
        speed = 0;
        targetSpeed = 0;
        maxSpeed = speedTable[gearIndex];
        accelRate = 0;
        acceleration = maxSpeed / accelFactor;
        brakeRate = maxSpeed / brakeFactor;
        boostAccel = maxSpeed / boostAccelFactor;
        countdown = 0;
        baseSpeed = speedTable[0];
        // baseSpeed 512 gives topSpeed 800.
        topSpeed = baseSpeed * 400 >> 8;
        visible = true;
        catchUps = 0;
    }

    /**
     * Stops and resets the car for the start. Cars indexed below gridRow start hidden 150 pixels
     * back and steer during the intro to their grid spot, stored in sideOffset/trackOffset; the
     * rest start on the grid.
     */
    public final void placeOnGrid(int gridRow, int startX, Track track, int zOffset) {
        speed = 0;
        targetSpeed = 0;
        accelRate = 0;
        brakeRate = 0;
        boostAccel = 0;
        countdown = 0;
        turnState = 0;
        stunTimer = 0;
        flags &= ~0xc0;
        loadSideParts(track, false);
        effectType = track.roadEffect;
        swerving = false;
        nitroOn = false;
        turboOn = false;
        // Cleared so setState below is accepted; set again at the end so the update methods hold
        // the car until something clears it.
        finished = false;
        if(racerIndex < gridRow) {
            visible = false;
            fixedX = (startX - 150 + ((racerIndex / 3) * 70)) << 8;
            fixedY = (track.startY + (((RaceEngine.instance.racerSlots - racerIndex) % 3) * 36) - 36 + 5) << 8;
            posX = fixedX >> 8;
            sideOffset = posX + 150;
            trackOffset = posY = fixedY >> 8;
            posY += zOffset;
        } else {
            visible = true;
            int gridSlot;
            // The car in the last grid slot starts in the engine's leaderTarget state, and the
            // others in state 0.
            int startState = (gridSlot = racerIndex + 1) == RaceEngine.instance.racerSlots ? RaceEngine.instance.leaderTarget : -1;
            fixedX = (startX + (gridSlot / 3) * 70) << 8;
            fixedY = (track.startY + (((RaceEngine.instance.racerSlots - gridSlot) % 3) * 36) - 36 + 5) << 8;
            sideOffset = posX = fixedX >> 8;
            trackOffset = posY = fixedY >> 8;
            posY += zOffset;
            setState(startState < 0 ? 0 : startState);
            update();
        }
        finished = true;
    }

    /**
     * Stops the car and shows endState. The state is set before finished, since setState ignores
     * finished cars.
     */
    public final void retire(int endState) {
        speedScale = 0;
        targetSpeed = 0;
        speed = 0;
        accelRate = 0;
        brakeRate = 0;
        setState(endState);
        finished = true;
    }

    /**
     * Takes two particle sprites per racer index, so racer 2 uses entries 4 and 5; the start
     * offset uses fixed entries 10 and 11. A null left entry leaves the sprites unset.
     */
    public final void loadSideParts(Track track, boolean useStartOffset) {
        int index = racerIndex << 1;
        if(useStartOffset)
            index = 10;
        leftSprite = track.particles[index];
        rightSprite = track.particles[index + 1];
        if(leftSprite == null) {
            return;
        }
        leftSprite.flags = 6;
        rightSprite.flags = 6;
        leftSprite.priority = 6;
        rightSprite.priority = 6;
    }

    public final String toString() {
        return (new StringBuffer()).append("Car ").append(this == RaceEngine.instance.player ? "player" : "opponent " + racerIndex).toString();
    }
}
