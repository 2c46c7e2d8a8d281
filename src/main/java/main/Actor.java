/*
 * Models one map entity, such as the controlled character, its helper, townsfolk, enemies, bosses,
 * doors, platforms or a scripted prop. Positions are fixed point, with the low 8 bits as a pixel
 * fraction. decode fills an instance from a level record and starts its stored action. Each tick,
 * update moves the body through the tile map with move and then runs a state machine chosen by
 * kind; draw renders the current frame from the shared Sprite sheet and advances the animation
 * that raises animEnded. setAction is the one entry to every state: it restarts the animation,
 * rebuilds the body box and loads velocity and acceleration from the sheet. Actors reach each
 * other through the static MapScroller.cells array by slot, with GameCanvas.activeIndex naming the
 * controlled one, and they read and write story progress in DialogueData.
 */
package main;

import app.engine.RandomUtil;
import app.engine.TextPager;
import app.engine.TileMap;

public final class Actor
{
    /**
     * Sheet shared by every actor of this kind, taken from MapScroller.sheets in decode. It
     * supplies the image, the tile rows of each frame, the 8-byte body and attack boxes in
     * palette, the per-action step lists and the four per-action motion values read by setAction.
     */
    private Sprite sheet;

    /**
     * A Sprite created fresh in decode and used only as a holder for the name tag kind and the
     * floating damage number fields, which showDamage and setOffset fill and draw and transferTo
     * read.
     */
    private Sprite label;

    /**
     * Bit 0 faces left and mirrors movement; bit 1 flips vertically; bit 3 marks the actor as
     * present. update and updatePlatformContact return early while bit 3 is clear.
     */
    boolean[] flags;

    /**
     * Body box of the current frame relative to the anchor, in whole pixels: left, top, right,
     * bottom. computeBounds rebuilds it on every setAction and whenever setMirrored changes
     * facing, swapping and negating the horizontal edges when flags[0] is set.
     */
    int[] bounds;

    /**
     * Horizontal position in 1/256 pixel; posX >> 8 gives pixels, so 25600 is 100 px.
     */
    int posX;

    /**
     * Vertical position in the same fixed point, growing downward, so a negative box top such as
     * the default bodyHeight of -44 lies above the anchor.
     */
    int posY;

    /**
     * Range ends in fixed point, loaded from the record; both zero means no range. atLimit, move
     * and isOutsideX compare posX with them, while isOutsideY compares posY, so a vertically
     * moving platform stores its top and bottom here.
     */
    private int limitLeft;

    /**
     * Also the turning point of the flying boss's pass in updateFlyingBoss action 10.
     */
    private int limitRight;

    /**
     * Per-tick displacement in fixed point. setAction reloads it from the sheet, update adds accX
     * to it each tick, and setMirrored negates it.
     */
    int velX;

    /**
     * Vertical speed. update caps it at 4096, which is 16 px per tick, and move clears it whenever
     * a vertical step is blocked.
     */
    int velY;

    /**
     * Frame number used to index sheet.tileRows and the palette boxes. It is -1 after
     * setAction(-1), which makes update return early.
     */
    private int frameIndex;

    /**
     * Ticks spent on the current step. draw compares it with the step duration in sheet.tileData
     * and resets it to 0 each time the step advances.
     */
    private byte frameTick;

    /**
     * Current state. Each kind gives the numbers its own meaning, and -1 marks an actor with no
     * frame.
     */
    int action;

    /**
     * Position in the action's step list. It wraps to 0 at sheet.rowCounts[action], which raises
     * animEnded.
     */
    private int animStep;

    /**
     * Sheet index and behaviour selector. update switches on it both for movement and for the
     * state machine, and draw, collision and damage code single out several values.
     */
    int kind;

    /**
     * Per-tick change added to velX after move. Like velX it comes from setAction and changes sign
     * in setMirrored.
     */
    private int accX;

    /**
     * Per-tick change added to velY, acting as gravity for falling actions. move zeroes it when a
     * downward step lands.
     */
    private int accY;

    /**
     * Scratch counter whose meaning depends on the state. It holds held-key ticks for the idle
     * player, energy ticks for the helper, attack delays and spawn schedules for bosses, and the x
     * of the last dropped minion in updateFlyingBoss.
     */
    private int counter;

    /**
     * Counts idle or patrol ticks for bosses until a special attack. Each boss resets it when the
     * attack starts.
     */
    private int idleCounter;

    private boolean lookedAt;

    /**
     * Set by draw when the step list wraps and cleared by setAction. Most states move on only once
     * it is true, so an action normally plays at least one full loop.
     */
    private boolean animEnded;

    /**
     * Toggle with several uses. For the player it records that a ladder key hint is showing; for
     * the starting-chapter door, that the warning was already queued; for a kind 67 platform, that
     * the player stands on it, which move and isCarriedByPlatform read.
     */
    private boolean messageShown;

    /**
     * Level from the record, read as 0..255. It scales hit points, damage, defense, experience and
     * the attack roll.
     */
    private int level;

    /**
     * Hit points from DialogueData.getActorMaxHp, lowered by applyDamage. For kind 8 it instead
     * keeps the raw level byte, which becomes the hundreds part of the destination chapter.
     */
    private int hp;

    /**
     * For kind 8, the units part of the destination chapter. The player's state machine zeroes it
     * on each landing.
     */
    private int subLevel;

    /**
     * Two signed bytes from the record. Kind 8 passes warpTarget[0] on as the arrival index of the
     * next chapter.
     */
    private int[] warpTarget;

    /**
     * Four signed bytes from the record. The flying boss uses slot 0 to remember which action to
     * resume after a hit recoil; handleIncomingHit writes it.
     */
    private int[] attackSteps;

    /**
     * Ticks during which handleIncomingHit ignores further hits. A hit sets it to 3 or 8, and
     * update counts it down once per tick.
     */
    private int cooldown;

    /**
     * Signed camera lead in pixels: MapScroller shifts the camera this far ahead of the actor. Its
     * sign follows flags[0]: decode and setMirrored keep it negative while facing left.
     */
    int cameraLead = 24;

    /**
     * Magnitude of cameraLead. The sign is reapplied from flags[0] in decode and when the idle
     * player starts walking.
     */
    private int cameraLeadDistance = 24;

    /**
     * Top of the body box captured at decode. draw places the name tag there, and ledge drops
     * shift the player down by it.
     */
    int bodyHeight = -44;

    /**
     * Scratch box that overlapsActor fills with this actor's attack box for its current frame, in
     * the same layout as bounds.
     */
    private int[] collisionBox;

    /**
     * When 1, the actor is drawn and updated even away from the view, skipping the isOnScreen and
     * isNearScreen tests.
     */
    int alwaysActive;

    /**
     * State with several uses: idle loops before a patrol, the stage of the player's death
     * sequence, the armed flag of a kind 69 trigger and of an NPC hint, and the number of minions
     * the flying boss has dropped. reset sets it to -1.
     */
    private int stuckTimer;

    /**
     * Slot of this actor in MapScroller.cells, set by decode. Companion objects are found at fixed
     * offsets from it, and kind 4 strikes reuse it to hold their strike number.
     */
    private int index;

    /**
     * While set, move keeps kinds 5 and above, except 22, from stepping off ledges, into walls or
     * past the scroll edge. decode and reset set it; flying, platform and leaving states clear it.
     */
    boolean confined;

    /**
     * Patrol ticks that waitDone counts toward waitLimit.
     */
    private int waitTimer = 0;

    /**
     * Patrol leg length in ticks, drawn by resetWait.
     */
    private int waitLimit = 0;

    /**
     * Tile type met on each side by the latest collision tests. move sets all four to -1 before
     * stepping, and any side still at -1 is probed once the steps are done.
     */
    private int hitTop;

    private int hitBottom;

    private int hitLeft;

    private int hitRight;

    /**
     * dashSpeed and dash directions are set by the actor that fires this one (updateTrioBoss action
     * 5). They are used only by action 6 of the same kind.
     */
    private int dashSpeed = 0;

    /**
     * Vertical sign of a shot's flight, -1, 0 or 1. Action 6 moves the shot 4 px per tick that
     * way.
     */
    private int dashDirY = 0;

    /**
     * Horizontal sign of a shot's flight. Action 6 moves the shot dashSpeed px per tick that way.
     */
    private int dashDirX = 0;


    /**
     * Allocates the fixed arrays once. reset and decode refill them, so an instance can be
     * recycled for another record.
     */
    public Actor()
    {
        flags = new boolean[4];
        bounds = new int[4];
        collisionBox = new int[4];
        warpTarget = new int[2];
        attackSteps = new int[4];
    }

    /**
     * Returns the actor to an absent, frameless state with action -1. level, hp, index, the limits
     * and the record bytes are left untouched; decode sets them again.
     */
    public final void reset()
    {
        sheet = null;
        label = null;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        counter = 0;
        for(int i = 0; i < 4; i++)
        {
            flags[i] = false;
            bounds[i] = 0;
            collisionBox[i] = 0;
        }

        frameIndex = 0;
        frameTick = 0;
        action = -1;
        animStep = 0;
        kind = 0;
        messageShown = false;
        // -1 arms the one-shot trigger of kind 69 and marks that no NPC hint is pending.
        stuckTimer = -1;
        lookedAt = false;
        animEnded = false;
        cooldown = 0;
        confined = true;
    }

    /**
     * Reads one actor record from bs at pos. The layout is kind, action, flag bits, level,
     * subLevel, two warp bytes, four unsigned shorts (x, y, left limit, right limit) in pixels,
     * then four attack-step bytes. The record is 19 bytes in total, and the attack bytes are read
     * without advancing pos. The sprite sheet for kind must already be loaded in
     * MapScroller.sheets.
     */
    public final void decode(byte[] bs, int pos, int actorIndex)
    {
        // Each decode creates a new label, so no name tag or damage number carries over from the
        // previous record.
        label = new Sprite();
        index = actorIndex;
        // Record bytes are signed, so a kind or action above 127 would read as negative.
        kind = bs[pos++];
        sheet = MapScroller.sheets[kind];
        action = bs[pos++];
        byte flagBits = bs[pos++];
        flags[0] = (flagBits & 1) != 0;
        flags[1] = (flagBits & 2) != 0;
        flags[2] = (flagBits & 4) != 0;
        flags[3] = (flagBits & 8) != 0;
        // Story progress overrides the presence bit. In the starting chapter some kinds appear
        // only once a quest status reaches 3. In most other chapters kinds 58 to 61 and 10 appear
        // only before that status, so characters who are defeated or done stay away. Chapters 610
        // and 702 keep the record's bit.
        if(GameCanvas.chapterId == 0)
        {
            if(kind == 5)
                flags[3] = DialogueData.getStatus(43) >= 3;
            else
            if(kind == 14)
                flags[3] = DialogueData.getStatus(21) >= 3;
            else
            if(kind == 15)
                flags[3] = DialogueData.getStatus(10) >= 3;
            else
            if(kind == 10)
                flags[3] = DialogueData.getStatus(21) < 3;
        } else
        if(GameCanvas.chapterId == 501)
        {
            // Kind 74 in chapter 501 stays until quest 29 reaches status 4.
            if(kind == 74)
                flags[3] = DialogueData.getStatus(29) < 4;
        } else
        if(GameCanvas.chapterId != 610 && GameCanvas.chapterId != 702)
        {
            if(kind == 58)
                flags[3] = DialogueData.getStatus(10) < 3;
            else
            if(kind == 59 && action != 7 && action != 12)
                flags[3] = DialogueData.getStatus(43) < 3;
            else
            if(kind == 60)
                flags[3] = DialogueData.getStatus(21) < 3;
            else
            if(kind == 61 && action != 6 && action != 2)
                flags[3] = DialogueData.getStatus(24) < 3;
            else
            if(kind == 10 && GameCanvas.chapterId != 609)
                flags[3] = DialogueData.getStatus(24) < 3;
        }
        // Set after flags[0] is read so the camera leads on the facing side; it is -24 when
        // flagged.
        cameraLead = flags[0] ? -cameraLeadDistance : cameraLeadDistance;
        // Sign fix for an unsigned byte: a stored 200 reads as -56 and is restored to 200 by
        // adding 256.
        level = bs[pos++];
        if(level < 0)
            level += 256;
        // A door keeps the raw level as part of a chapter number instead of hit points; update
        // case 8 action 1 combines it with subLevel.
        if(kind == 8)
            hp = level;
        else
            hp = DialogueData.getActorMaxHp(level, kind);
        subLevel = bs[pos++];
        warpTarget[0] = bs[pos++];
        warpTarget[1] = bs[pos++];
        // Record values are whole pixels; shifting by 8 converts them to fixed point, so x 100
        // becomes 25600.
        posX = GameCanvas.readUnsignedShort(bs, pos) << 8;
        pos += 2;
        posY = GameCanvas.readUnsignedShort(bs, pos) << 8;
        pos += 2;
        // The limits use the same conversion, so 0 stays 0 and still means no range.
        limitLeft = GameCanvas.readUnsignedShort(bs, pos) << 8;
        pos += 2;
        limitRight = GameCanvas.readUnsignedShort(bs, pos) << 8;
        pos += 2;
        // Attack bytes are kept signed, unlike the level.
        for(int k = 0; k < 4; k++)
            attackSteps[k] = bs[pos + k];

        // Arrival placement is skipped in chapters 701, 702 and 610, where every position stays as
        // recorded.
        if(GameCanvas.chapterId != 701 && GameCanvas.chapterId != 702 && GameCanvas.chapterId != 610)
        {
            // An arrivalIndex of 0 means no door index was carried over. The active player keeps the
            // saved position, but only while GameCanvas.loadedFromSave is set.
            if(DialogueData.arrivalIndex == 0)
            {
                // Only the controlled slot is forced present here; other controllable slots keep
                // the presence bit from their record.
                if(actorIndex == GameCanvas.activeIndex)
                {
                    flags[3] = true;
                    if(GameCanvas.loadedFromSave)
                    {
                        MapScroller.cells[GameCanvas.activeIndex].posX = DialogueData.savedPosX;
                        MapScroller.cells[GameCanvas.activeIndex].posY = DialogueData.savedPosY;
                    }
                }
            } else
            if(actorIndex == DialogueData.arrivalIndex)
            {
                // The record whose slot equals arrivalIndex gives up its position: the controlled
                // actor is moved onto it, and this actor is made present.
                MapScroller.cells[GameCanvas.activeIndex].posX = posX;
                MapScroller.cells[GameCanvas.activeIndex].posY = posY;
                flags[3] = true;
            }
        }
        // The player in its idle action applies the weapon look instead of calling setAction here.
        // Every other actor starts its stored action, which loads velocity and the frame box.
        if(kind == 0 && action == 0)
            GameCanvas.applyWeaponLook();
        else
            setAction(action, 1);
        // Read after setAction so it holds the top of the first frame's body box.
        bodyHeight = bounds[1];
        // decode always starts confined; a later state may clear it.
        confined = true;
    }

    /**
     * Renders the current frame at the scroll offset and then, only during play, advances the
     * animation. An actor culled as off screen still animates, so animEnded keeps arriving for
     * states that wait on it.
     */
    public final void draw(int offsetX, int offsetY)
    {
        // Kinds 6 and 23, and kind 13 in action 4, return before both drawing and the animation
        // tick, so their animations never advance here.
        if(kind == 6 || kind == 23 || kind == 13 && action == 4)
            return;
        // Kinds below 5 and always-active actors are drawn even off screen. Others are culled
        // by isOnScreen.
        if(kind < 5 || alwaysActive == 1 || isOnScreen(this))
        {
            // Screen position of the anchor in pixels; every tile is placed relative to it.
            int dx = (posX >> 8) - offsetX;
            int dy = (posY >> 8) - offsetY;
            // label.nameTagKind holds the kind, copied in update, or -1 to hide the tag. Kinds
            // above 4 show an entity name, and only when that index exists in entityNames. Kinds
            // 0..4 show the equipped title, 6 px higher.
            if(label.nameTagKind > 4)
            {
                if(label.nameTagKind < DialogueData.entityNames.length)
                    TextPager.drawText(GameCanvas.graphics, DialogueData.entityNames[label.nameTagKind], dx, dy + bodyHeight, 0xffffff, 0x21);
            } else
            if(label.nameTagKind >= 0 && DialogueData.equippedIds[0] > 0)
                TextPager.drawText(GameCanvas.graphics, DialogueData.titleTable[DialogueData.equippedIds[0] * 3], dx, dy + bodyHeight - 6, 0xffffff, 0x21);
            // Each tile of the frame takes 4 bytes: piece number, transform bits, then signed x
            // and y offsets from the anchor.
            byte[] rowData = sheet.tileRows[frameIndex];
            int width = sheet.image.getWidth();
            int height = sheet.image.getHeight();
            for(int k = 0; k < rowData.length; k += 4)
            {
                // Piece rectangles sit in sheet.pixels as 4 unsigned bytes each, x, y, width and
                // height, so piece 5 starts at byte 20.
                int srcIdx = (rowData[k] & 0xff) << 2;
                int transform = rowData[k + 1] & 0xff;
                int srcX = sheet.pixels[srcIdx] & 0xff;
                int srcY = sheet.pixels[srcIdx + 1] & 0xff;
                int w = sheet.pixels[srcIdx + 2] & 0xff;
                int h = sheet.pixels[srcIdx + 3] & 0xff;
                // A piece reaching past the image is trimmed, and one left with no width or height
                // is skipped.
                if(srcX + w > width)
                    w = width - srcX;
                if(srcY + h > height)
                    h = height - srcY;
                if(w <= 0 || h <= 0)
                    continue;
                int dstX;
                // Mirroring negates the x offset and toggles transform bit 0, so a piece already
                // mirrored in the data is drawn plain. flags[1] does the same vertically with bit
                // 1.
                if(flags[0])
                {
                    dstX = dx - rowData[k + 2];
                    transform ^= 1;
                } else
                {
                    dstX = dx + rowData[k + 2];
                }
                int dstY;
                if(flags[1])
                {
                    dstY = dy - rowData[k + 3];
                    transform ^= 2;
                } else
                {
                    dstY = dy + rowData[k + 3];
                }
                int clipW;
                int clipH;
                // Bit 2 turns the piece a quarter turn, so its on-screen width and height swap.
                // The flip bits pull the destination back by the piece size so the flipped piece
                // still covers the same area; a mirrored 8 px wide piece at x 50 starts at 42.
                if((transform & 4) != 0)
                {
                    if((transform & 1) == 0)
                        dstX -= h;
                    if((transform & 2) != 0)
                        dstY -= w;
                    clipW = h;
                    clipH = w;
                } else
                {
                    if((transform & 1) != 0)
                        dstX -= w;
                    if((transform & 2) != 0)
                        dstY -= h;
                    clipW = w;
                    clipH = h;
                }
                // The whole sheet is drawn transformed, so srcX and srcY become the piece's place
                // inside the transformed image. For a horizontal mirror in a 64 px wide image, a
                // piece at x 10 and 8 px wide lands at 64 - 10 - 8 = 46. rotation holds the
                // matching transform code for drawRegion.
                int rotation;
                switch(transform)
                {
                case 1:
                    rotation = 2;
                    srcX = width - srcX - w;
                    break;

                case 2:
                    rotation = 1;
                    srcY = height - srcY - h;
                    break;

                case 3:
                    rotation = 3;
                    srcX = width - srcX - w;
                    srcY = height - srcY - h;
                    break;

                case 4:
                {
                    rotation = 5;
                    int tmp = srcX;
                    srcX = height - srcY - h;
                    srcY = tmp;
                    break;
                }

                case 5:
                {
                    rotation = 4;
                    int tmp = srcX;
                    srcX = srcY;
                    srcY = tmp;
                    break;
                }

                case 6:
                {
                    rotation = 7;
                    int tmp = srcX;
                    srcX = height - srcY - h;
                    srcY = width - tmp - w;
                    break;
                }

                case 7:
                {
                    rotation = 6;
                    int tmp = srcX;
                    srcX = srcY;
                    srcY = width - tmp - w;
                    break;
                }

                default:
                    rotation = 0;
                    break;
                }
                // The drawing band is 204 px high. Pieces wholly above or below it are skipped and
                // partial ones are clipped to it; only vertical clipping is applied here.
                if(dstY + clipH < 0 || dstY >= 204)
                    continue;
                if(dstY < 0)
                {
                    // Keeps only the part below the top edge: a piece 10 px tall at dstY -4 keeps
                    // 6 px starting at row 0.
                    GameCanvas.graphics.setClip(dstX, 0, clipW, clipH + dstY);
                    GameCanvas.graphics.clipRect(dstX, 0, clipW, clipH + dstY);
                } else
                if(dstY + clipH > 204)
                {
                    GameCanvas.graphics.setClip(dstX, dstY, clipW, 204 - dstY);
                    GameCanvas.graphics.clipRect(dstX, dstY, clipW, 204 - dstY);
                } else
                {
                    GameCanvas.graphics.setClip(dstX, dstY, clipW, clipH);
                    GameCanvas.graphics.clipRect(dstX, dstY, clipW, clipH);
                }
                // The image is offset so the piece lands at dstX, dstY, while the clip set above
                // hides the rest of the sheet.
                if(rotation == 0)
                    GameCanvas.graphics.drawImage(sheet.image, dstX - srcX, dstY - srcY, 0x14);
                else
                    GameCanvas.graphics.drawRegion(sheet.image, 0, 0, sheet.image.getWidth(), sheet.image.getHeight(), rotation, dstX - srcX, dstY - srcY, 0x14);
            }

            // Floating damage number. It rises 2 px per drawn frame from frame 2 to 4, then stops
            // after five frames. critical selects red text for frames 0 and 1.
            if(label.damageShown)
            {
                switch(label.damageFrame)
                {
                case 0:
                case 1:
                    if(!label.critical)
                        TextPager.drawText(GameCanvas.graphics, (new StringBuffer()).append("-").append(label.damageAmount).toString(), label.damageX - MapScroller.scrollX, (label.damageY - 10) - MapScroller.scrollY, 0xbae6ee, 0x21);
                    else
                        TextPager.drawText(GameCanvas.graphics, (new StringBuffer()).append("-").append(label.damageAmount).toString(), label.damageX - MapScroller.scrollX, (label.damageY - 10) - MapScroller.scrollY, 0xff0000, 0x21);
                    break;

                case 2:
                    TextPager.drawText(GameCanvas.graphics, (new StringBuffer()).append("-").append(label.damageAmount).toString(), label.damageX - MapScroller.scrollX, (label.damageY - 12) - MapScroller.scrollY, 0xbae6ee, 0x21);
                    break;

                case 3:
                    TextPager.drawText(GameCanvas.graphics, (new StringBuffer()).append("-").append(label.damageAmount).toString(), label.damageX - MapScroller.scrollX, (label.damageY - 14) - MapScroller.scrollY, 0xbae6ee, 0x21);
                    break;

                case 4:
                    TextPager.drawText(GameCanvas.graphics, (new StringBuffer()).append("-").append(label.damageAmount).toString(), label.damageX - MapScroller.scrollX, (label.damageY - 16) - MapScroller.scrollY, 0xbae6ee, 0x21);
                    break;
                }
                label.damageFrame++;
                if(label.damageFrame > 4)
                    label.damageShown = false;
            }
        }
        // Animation freezes outside screen state 7, while a message is open or while actionLock is
        // set, so states that wait for animEnded wait too.
        if(GameCanvas.screenState != 7 || GameCanvas.messageShown || GameCanvas.actionLock)
            return;
        // advance the animation one tick
        if(frameIndex != -1 && frameTick >= 0)
        {
            frameTick++;
            // The step duration is the second byte of the step's pair in tileData. An action or
            // step out of range yields -1, which frameTick always reaches, so the step then
            // advances every tick. With a duration of 3 the frame changes on every third call.
            if(frameTick >= (action >= 0 && action < sheet.rowCounts.length ? animStep >= 0 && animStep < sheet.rowCounts[action] ? sheet.tileData[action][(animStep << 1) + 1] : -1 : -1))
            {
                animStep++;
                if(animStep >= sheet.rowCounts[action])
                {
                    animStep = 0;
                    animEnded = true;
                }
                // The next frame is masked to 0..255, as computeBounds does with frame numbers.
                frameIndex = sheet.getStepFrame(action, animStep) & 0xff;
                frameTick = 0;
            }
        }
    }

    /**
     * Tells a patrolling actor to turn. It is true at or left of limitLeft while flags[0] is
     * clear, or at or right of limitRight while flags[0] is set. Both limits zero means no range,
     * so it is false.
     */
    private boolean atLimit()
    {
        if(limitLeft == 0 && limitRight == 0)
            return false;
        if(posX <= limitLeft && !flags[0] || posX >= limitRight && flags[0])
            return true;
        return false;
    }

    /**
     * True when a point 16 px ahead leaves the scroll range: the right bound is maxScrollX plus
     * the 176 px view width, the left bound is minScrollX. With maxScrollX 400, facing right at x
     * 565 gives 581, which passes 576.
     */
    private static boolean reachedEdge(int x, boolean facingRight)
    {
        int next;
        if((next = x + (facingRight ? 16 : -16)) >= MapScroller.maxScrollX + 176 && facingRight || next <= MapScroller.minScrollX && !facingRight)
            return true;
        return false;
    }

    /**
     * Wall test one pixel beyond the leading edge through the probe of collidesHorizontal. A wall
     * found there also snaps posX flush against it and records hitLeft or hitRight.
     */
    private boolean blockedAhead(boolean facingRight)
    {
        if(collidesHorizontal(-1, true) && !facingRight || collidesHorizontal(1, true) && facingRight)
            return true;
        return false;
    }

    /**
     * A patrol path is open only with floor ahead, no wall and no scroll edge; any one of these
     * makes the caller turn the actor round.
     */
    private boolean isPathBlocked(boolean facingRight)
    {
        if(hasFloorAhead(facingRight) && !blockedAhead(flags[0]) && !reachedEdge(posX >> 8, flags[0]))
            return false;
        return true;
    }

    /**
     * Starts a patrol leg of 20 plus 20 times the random value, in ticks, so a roll of 3 gives 80.
     */
    private void resetWait()
    {
        waitTimer = 0;
        waitLimit = RandomUtil.randomBelow(5) * 20 + 20;
    }

    /**
     * Counts one tick per call and returns true once per leg, restarting its own count; waitLimit
     * stays until the next resetWait.
     */
    private boolean waitDone()
    {
        waitTimer++;
        if(waitTimer >= waitLimit)
        {
            waitTimer = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Hands control to another slot; the player, the helper and the hit recoil all use it. The new
     * actor copies facing, presence, position and camera lead and then starts actionId. setAction
     * runs after the flags are copied so its velocity takes the copied facing. The old actor is
     * hidden and its action set to -1 directly, which leaves its frame as it was.
     */
    public final void transferTo(int targetIndex, int actionId)
    {
        if(GameCanvas.activeIndex == targetIndex)
        {
            setAction(actionId, 1);
            return;
        }
        // cameraTarget follows control, so the camera switches to the new actor.
        GameCanvas.activeIndex = targetIndex;
        GameCanvas.cameraTarget = targetIndex;
        Actor next;
        (next = MapScroller.cells[GameCanvas.activeIndex]).flags[0] = flags[0];
        next.flags[1] = flags[1];
        next.flags[2] = flags[2];
        next.flags[3] = flags[3];
        next.posX = posX;
        next.posY = posY;
        next.cameraLead = cameraLead;
        next.setAction(actionId, 1);
        flags[2] = false;
        flags[3] = false;
        action = -1;
        // The floating damage number moves with control, so a hit that causes the switch still
        // shows on the actor now on screen.
        next.label.damageShown = label.damageShown;
        next.label.damageFrame = label.damageFrame;
        next.label.damageX = label.damageX;
        next.label.damageY = label.damageY;
        next.label.damageAmount = label.damageAmount;
        next.label.critical = label.critical;
        // A red (critical) number is raised 15 px on the new actor.
        if(next.label.critical)
            next.label.damageY -= 15;
        // Only the visibility of the old number is cleared; its other damage fields stay.
        label.damageShown = false;
    }

    /**
     * Enemy death: records the kill and experience, rolls item drops, and hides the actor. kinds
     * 35 and 36 also fire a one-time story dialog, gated by their scriptMarkers entry.
     */
    private void onDefeated()
    {
        // The kill and its experience are recorded first, then title milestones are checked, and
        // only then do items drop.
        DialogueData.onEnemyDefeated(kind);
        DialogueData.gainLevelExp(level);
        DialogueData.checkMilestoneTitles();
        // Kinds with two entries roll each item on its own, so kind 42 can give both item 61 and
        // item 62 at 80 percent each.
        switch(kind)
        {
        // Each maybeDropItem(chance, id) adds item id with chance percent, or always when
        // alwaysDrop is set. For example, (30, 88) drops item 88 three times in ten.
        case 7:
            maybeDropItem(30, 88);
            break;

        case 24:
            maybeDropItem(50, 76);
            break;

        case 25:
            maybeDropItem(40, 107);
            maybeDropItem(50, 72);
            break;

        case 26:
            maybeDropItem(80, 63);
            break;

        case 27:
            maybeDropItem(60, 105);
            break;

        case 28:
            maybeDropItem(50, 77);
            break;

        case 29:
            maybeDropItem(50, 79);
            maybeDropItem(50, 78);
            break;

        case 30:
            maybeDropItem(50, 82);
            break;

        case 31:
            maybeDropItem(50, 83);
            maybeDropItem(60, 84);
            break;

        case 32:
            maybeDropItem(15, 94);
            maybeDropItem(30, 93);
            break;

        case 33:
            maybeDropItem(4, 96);
            maybeDropItem(30, 103);
            break;

        case 34:
            maybeDropItem(50, 85);
            break;

        case 35:
            maybeDropItem(60, 70);
            maybeDropItem(60, 71);
            break;

        case 36:
            maybeDropItem(20, 91);
            maybeDropItem(30, 90);
            break;

        case 37:
            maybeDropItem(30, 89);
            break;

        case 38:
            maybeDropItem(30, 108);
            break;

        case 39:
            maybeDropItem(30, 92);
            break;

        case 40:
            maybeDropItem(50, 80);
            maybeDropItem(60, 81);
            break;

        case 41:
            maybeDropItem(80, 60);
            break;

        case 42:
            maybeDropItem(80, 61);
            maybeDropItem(80, 62);
            break;

        case 43:
            maybeDropItem(60, 67);
            break;

        case 44:
            maybeDropItem(50, 109);
            break;

        case 45:
            maybeDropItem(60, 68);
            maybeDropItem(60, 69);
            break;

        case 46:
            maybeDropItem(15, 110);
            maybeDropItem(20, 102);
            break;

        case 47:
            maybeDropItem(80, 64);
            maybeDropItem(80, 65);
            break;

        case 48:
            maybeDropItem(15, 98);
            maybeDropItem(30, 97);
            break;

        case 49:
            maybeDropItem(4, 104);
            maybeDropItem(8, 96);
            maybeDropItem(30, 95);
            break;

        case 50:
            maybeDropItem(40, 111);
            break;

        case 51:
            maybeDropItem(20, 87);
            maybeDropItem(40, 86);
            break;

        case 52:
            maybeDropItem(40, 112);
            break;

        case 53:
            maybeDropItem(60, 66);
            break;

        case 54:
            maybeDropItem(50, 73);
            break;

        case 55:
            maybeDropItem(50, 74);
            maybeDropItem(60, 75);
            break;

        case 56:
            maybeDropItem(4, 96);
            maybeDropItem(30, 99);
            break;

        case 57:
            maybeDropItem(15, 101);
            maybeDropItem(30, 100);
            break;
        }
        // Hidden after the drops; update returns false for it until something sets the bit again.
        flags[3] = false;
        if(kind == 35)
        {
            // Story hooks fire only while the quest status matches and the marker is still 0;
            // incrementing the marker keeps the dialogue from repeating.
            if(DialogueData.getStatus(8) == 3 && DialogueData.scriptMarkers[2] == 0)
            {
                GameCanvas.startDialogue(26, 0);
                DialogueData.scriptMarkers[2]++;
            }
        } else
        if(kind == 36)
        {
            if(DialogueData.getStatus(29) == 3 && DialogueData.scriptMarkers[5] == 0)
            {
                GameCanvas.startDialogue(47, 0);
                DialogueData.scriptMarkers[5]++;
            }
            // Kind 36 always restores the scroll range, undoing the scrollTo set by its scene in
            // updateMeleeEnemy.
            MapScroller.resetScroll();
        }
    }

    /**
     * True when the body box overlaps the 176 by 204 px view at the current scroll. All tests are
     * inclusive, so touching an edge counts.
     */
    private static boolean isOnScreen(Actor a)
    {
        if((a.posX >> 8) + a.bounds[0] <= MapScroller.scrollX + 176 && (a.posX >> 8) + a.bounds[2] >= MapScroller.scrollX && (a.posY >> 8) + a.bounds[1] <= MapScroller.scrollY + 204 && (a.posY >> 8) + a.bounds[3] >= MapScroller.scrollY)
            return true;
        return false;
    }

    /**
     * Like isOnScreen, but the view is widened on every side by half its size, 88 px across and
     * 102 px down, so actors just outside keep updating.
     */
    private static boolean isNearScreen(Actor a)
    {
        if((a.posX >> 8) + a.bounds[0] <= MapScroller.scrollX + 176 + 88 && (a.posX >> 8) + a.bounds[2] >= MapScroller.scrollX - 88 && (a.posY >> 8) + a.bounds[1] <= MapScroller.scrollY + 204 + 102 && (a.posY >> 8) + a.bounds[3] >= MapScroller.scrollY - 102)
            return true;
        return false;
    }

    /**
     * One logic step. It returns false without doing anything when the actor is absent, has no
     * frame, is far off screen (kinds 5 and up), or a message is open. Helper kind 4 in actions 1
     * and 3 still runs while absent, driven by the swordSpiritOut and swordRainActive flags.
     * Otherwise it moves, integrates acceleration, then runs the per-kind state machine.
     */
    public final boolean update()
    {
        if(!flags[3] && (kind != 4 || action != 1 || !DialogueData.swordSpiritOut) && (kind != 4 || action != 3 || !DialogueData.swordRainActive))
            return false;
        if(frameIndex == -1)
            return false;
        if(kind >= 5 && alwaysActive != 1 && !isNearScreen(this))
            return false;
        if(GameCanvas.messageShown)
            return false;
        // Re-enables the name tag each step. States that hide it set label.nameTagKind = -1 after this
        // line.
        label.nameTagKind = kind;
        // Counted before any hit test, so a cooldown of 3 blocks hits on the next two updates.
        if(cooldown > 0)
            cooldown--;
        // Only the kinds listed move by velocity. Kinds 5, 6, 8, 9, 11, 13 to 21, 23 and 68 and
        // above stay where they are placed unless code sets posX or posY.
        switch(kind)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 10:
        case 12:
        case 22:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
            move(false);
            break;
        }
        // Acceleration is applied after moving, so a change in velocity takes effect on the next
        // update.
        velX += accX;
        velY += accY;
        if(velY > 4096)
            velY = 4096;
        switch(kind)
        {
        case 0:
        {
            // exitRequested is set by handleIncomingHit and cleared here on each player tick.
            if(GameCanvas.exitRequested)
                GameCanvas.exitRequested = false;
            // invincibleTimer counts down only on player or helper ticks; takeHit sets it to 20
            // and lands no hit while it is positive.
            if(GameCanvas.invincibleTimer > 0)
                GameCanvas.invincibleTimer--;
            // ladder: -1 = ladder above, 1 = ladder below
            if(DialogueData.currentHp > 0 && action != 7 && action != 1 && action != 2 && action != 18)
            {
                int ladderDir;
                // A probe without snapping decides which hint to show. The snapping call runs only
                // when the key is pressed, centring x on the ladder column.
                if((ladderDir = findLadder(false)) == -1)
                {
                    GameCanvas.showKeyHints(1, -1);
                    messageShown = true;
                    if(isUpPressed(true))
                    {
                        findLadder(true);
                        setAction(7, 1);
                        // 1234 shows the hints of all four directions while climbing; -1 clears them.
                        GameCanvas.showKeyHints(1234, -1);
                        // This break leaves the whole player case, so the action switch below does
                        // not run on the tick the climb starts.
                        break;
                    }
                } else
                if(ladderDir == 1)
                {
                    GameCanvas.showKeyHints(3, -1);
                    messageShown = true;
                    if(isDownPressed(true))
                    {
                        findLadder(true);
                        // From a jump or a fall (4 to 6 or 17) the player grabs the ladder at
                        // once. From the ground, action 19 first plays a step-down animation that
                        // ends 60 px lower on the ladder.
                        if(action >= 4 && action <= 6 || action == 17)
                        {
                            setAction(7, 1);
                            GameCanvas.showKeyHints(1234, -1);
                            break;
                        }
                        if(action != 19)
                            setAction(19, 1);
                        break;
                    }
                } else
                if(messageShown)
                {
                    // Leaving the ladder area clears the hint once; messageShown keeps this from
                    // clearing hints set by other states on every tick.
                    GameCanvas.showKeyHints(-1, -1);
                    messageShown = false;
                }
            }
            switch(action)
            {
            case 0:
            {
                // isSidePressed(true) reads the keys held down. This test needs three consecutive
                // updates of held keys before walking starts; single taps only
                // turn the player (next branch).
                if(isSidePressed(true) && ++counter > 2)
                {
                    int held;
                    // 0x1010 are the left-facing keys and 0x2040 the right-facing ones, matching
                    // isLeftPressed and isSidePressed.
                    if(((held = GameCanvas.keysDown) & 0x1010) != 0)
                    {
                        flags[0] = true;
                        cameraLead = -cameraLeadDistance;
                    } else
                    if((held & 0x2040) != 0)
                    {
                        cameraLead = cameraLeadDistance;
                        flags[0] = false;
                    }
                    counter = 0;
                    setAction(3, 1);
                    stuckTimer = 0;
                    break;
                }
                // A tap turns the player in place: setMirrored flips the box, and setAction
                // restarts the idle action so its velocity is reloaded for the new facing.
                if(isSidePressed(false))
                {
                    setMirrored(isLeftPressed(true));
                    setAction(action, 1);
                    stuckTimer = 0;
                    break;
                }
                if(isUpPressed(true))
                {
                    setAction(4, 1);
                    break;
                }
                // Fire plays action 20, which returns to idle when its animation ends.
                if(isFirePressed(false))
                {
                    setAction(20, 1);
                    break;
                }
                // Skill and item keys are read inline with the same guards as the input helpers:
                // mask 0x200 for skillKey9, 0x80 for skillKey7, then 2 and 8 for the two item
                // slots. Only one is handled per tick, in that order.
                int key9Pressed;
                if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
                {
                    int keys = GameCanvas.keysPressed;
                    key9Pressed = (keys & 0x200) != 0 ? 1 : 0;
                } else
                    key9Pressed = 0;
                if(key9Pressed != 0 && DialogueData.skillKey9 >= 0 && GameCanvas.rightCooldown == 0)
                {
                    // Skill 0 summons helper 4 for 20 energy. Skill 1 starts the global event for
                    // 40 energy, resets all strike targets and pauses enemies through GameCanvas.isActive.
                    // Skill 2 switches control to the helper for 1 energy.
                    switch(DialogueData.skillKey9)
                    {
                    case 0:
                        if(!DialogueData.swordSpiritOut && DialogueData.consumeEnergy(20))
                        {
                            transferTo(4, 0);
                            // Each key checks its own cooldown field before firing and passes its
                            // own number to setCooldown afterwards.
                            GameCanvas.setCooldown(2);
                        }
                        break;

                    case 1:
                        if(!DialogueData.swordRainActive && DialogueData.consumeEnergy(40))
                        {
                            DialogueData.swordRainActive = true;
                            DialogueData.nextStrike = 0;
                            transferTo(4, 2);
                            GameCanvas.isActive = false;
                            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                                DialogueData.strikeTargetX[i] = 0;

                            GameCanvas.setCooldown(2);
                        }
                        break;

                    case 2:
                        if(DialogueData.consumeEnergy(1))
                        {
                            GameCanvas.showKeyHints(-1, -1);
                            transferTo(4, 5);
                        }
                        break;
                    }
                } else
                {
                    int key7Pressed;
                    if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
                    {
                        int keys = GameCanvas.keysPressed;
                        key7Pressed = (keys & 0x80) != 0 ? 1 : 0;
                    } else
                        key7Pressed = 0;
                    if(key7Pressed != 0 && DialogueData.skillKey7 >= 0 && GameCanvas.leftCooldown == 0)
                    {
                        switch(DialogueData.skillKey7)
                        {
                        case 0:
                            if(!DialogueData.swordSpiritOut && DialogueData.consumeEnergy(20))
                            {
                                transferTo(4, 0);
                                GameCanvas.setCooldown(1);
                            }
                            break;

                        case 1:
                            if(!DialogueData.swordRainActive && DialogueData.consumeEnergy(40))
                            {
                                DialogueData.swordRainActive = true;
                                DialogueData.nextStrike = 0;
                                transferTo(4, 2);
                                GameCanvas.isActive = false;
                                for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                                    DialogueData.strikeTargetX[i] = 0;

                                GameCanvas.setCooldown(1);
                            }
                            break;

                        case 2:
                            if(DialogueData.consumeEnergy(1))
                            {
                                GameCanvas.showKeyHints(-1, -1);
                                transferTo(4, 5);
                            }
                            break;
                        }
                    } else
                    {
                        int key1Pressed;
                        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
                        {
                            int keys = GameCanvas.keysPressed;
                            key1Pressed = (keys & 2) != 0 ? 1 : 0;
                        } else
                            key1Pressed = 0;
                        if(key1Pressed != 0 && DialogueData.itemKey1 >= 0)
                        {
                            DialogueData.useItem(DialogueData.itemKey1);
                            // An item slot empties once its last copy is used.
                            if(!DialogueData.hasItem(DialogueData.itemKey1))
                                DialogueData.itemKey1 = -1;
                        } else
                        {
                            int key3Pressed;
                            if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
                            {
                                int keys = GameCanvas.keysPressed;
                                key3Pressed = (keys & 8) != 0 ? 1 : 0;
                            } else
                                key3Pressed = 0;
                            if(key3Pressed != 0 && DialogueData.itemKey3 >= 0)
                            {
                                DialogueData.useItem(DialogueData.itemKey3);
                                if(!DialogueData.hasItem(DialogueData.itemKey3))
                                    DialogueData.itemKey3 = -1;
                            }
                        }
                    }
                }
                // The floor is probed after all input. Without ground of tile type 3 or above
                // other than 7, a ladder under the feet or a carrying platform, the player starts
                // falling.
                collidesVertical(1, true);
                if(hitBottom >= 3 && hitBottom != 7 || !isOffLadder(1) || isCarriedByPlatform())
                    break;
                setAction(6, 1);
                break;
            }

            // Climbing up goes on only while up is held; releasing stops on the ladder (7), and
            // running out of ladder at head height starts the climb-over animation 18.
            case 1:
                if(!isUpPressed(false))
                {
                    setAction(7, 1);
                    GameCanvas.showKeyHints(1234, -1);
                }
                if(isOffLadder(-1))
                    setAction(18, 1);
                break;

            // Climbing down mirrors action 1; running out of ladder at the feet drops the player
            // into a fall (17).
            case 2:
                if(!isDownPressed(false))
                {
                    setAction(7, 1);
                    GameCanvas.showKeyHints(1234, -1);
                }
                if(isOffLadder(1))
                    setAction(17, 1);
                break;

            // Walking stops when the side keys are released, unless a cutscene drives the walk.
            case 3:
                if(isUpPressed(true))
                {
                    setAction(4, 1);
                    break;
                }
                if(!isSidePressed(true) && !GameCanvas.inCutscene)
                    setAction(0, 1);
                if(hitBottom >= 3 && hitBottom != 7 || !isOffLadder(1) || isCarriedByPlatform())
                    break;
                setAction(6, 1);
                break;

            // A jump runs in three parts: rising 4, apex 5, then falling 6 until the player lands
            // or grabs a ledge.
            case 4:
                if(animEnded)
                    setAction(5, 1);
                break;

            case 5:
                if(animEnded)
                    setAction(6, 1);
                break;

            case 6:
            {
                // grab a ledge when a wall top is reached
                int cellX = ((posX >> 8) + (flags[0] ? bounds[0] : bounds[2])) / TileMap.tileWidth;
                int cellY = ((posY >> 8) + bounds[1]) / TileMap.tileHeight;
                int ledgeGrabbed;
                // A ledge is a pass-through tile (type 4) at head height with open space (below
                // type 3) above it. The player is moved just outside that column on the facing
                // side and onto its top; with 16 px tiles, column 5 and flags[0] clear this gives
                // x 79 px.
                if(TileMap.getTileType(cellX, cellY - 1) < 3 && TileMap.getTileType(cellX, cellY) == 4)
                {
                    if(flags[0])
                        posX = (cellX + 1) * TileMap.tileWidth << 8;
                    else
                        posX = cellX * TileMap.tileWidth - 1 << 8;
                    posY = cellY * TileMap.tileHeight - 1 << 8;
                    ledgeGrabbed = 1;
                } else
                {
                    ledgeGrabbed = 0;
                }
                if(ledgeGrabbed != 0)
                {
                    setAction(15, 1);
                    GameCanvas.showKeyHints(13, -1);
                    break;
                }
                // Landing on solid or slope tiles (3 to 6) plays the landing action 8 and clears
                // the hint.
                if(hitBottom >= 3 && hitBottom <= 6)
                {
                    subLevel = 0;
                    setAction(8, 1);
                    GameCanvas.showKeyHints(-1, -1);
                }
                break;
            }

            case 7:
                if(isUpPressed(true))
                {
                    setAction(1, 1);
                    GameCanvas.showKeyHints(-1, -1);
                    break;
                }
                if(isSidePressed(false))
                {
                    setMirrored(isLeftPressed(true));
                    setAction(6, 1);
                    GameCanvas.showKeyHints(-1, -1);
                    break;
                }
                if(isDownPressed(true))
                {
                    setAction(2, 1);
                    GameCanvas.showKeyHints(-1, -1);
                }
                break;

            // Landing and recoil end in idle while hit points remain, and otherwise in the death
            // action 13.
            case 8:
                if(animEnded)
                    if(DialogueData.currentHp > 0)
                        setAction(0, 1);
                    else
                        setAction(13, 1);
                break;

            // Recoil actions wait on the ground for their animation to end; a recoil in mid-air
            // turns into a fall.
            case 9:
            case 10:
            case 11:
            case 12:
                if(hitBottom >= 3 && hitBottom != 7)
                {
                    if(animEnded)
                        if(DialogueData.currentHp > 0)
                            setAction(0, 1);
                        else
                            setAction(13, 1);
                    break;
                }
                setAction(17, 1);
                break;

            // currentHp is held at 0 for as long as the death animation plays.
            case 13:
                DialogueData.currentHp = 0;
                if(animEnded)
                {
                    DialogueData.deathCount++;
                    setAction(14, 1);
                    stuckTimer = 0;
                }
                break;

            // stuckTimer steps through the aftermath. At 0 it calls Purchase.start(3) once; at 1
            // it revives the player if currentHp is now above 0, or else enters game over; at 2
            // nothing more happens.
            case 14:
                if(animEnded)
                    if(stuckTimer == 0)
                    {
                        Purchase.start(3);
                        stuckTimer++;
                    } else
                    if(stuckTimer == 1)
                        if(DialogueData.currentHp > 0)
                        {
                            setAction(0, 1);
                        } else
                        {
                            GameCanvas.enterGameOver();
                            stuckTimer = 2;
                        }
                break;

            // Hanging from a ledge: up climbs over (16). Down lets go, moving the body down by its
            // height (bodyHeight is negative) and 12 px back from the facing side before the fall.
            case 15:
                if(animEnded)
                    if(isUpPressed(true))
                    {
                        subLevel = 0;
                        setAction(16, 1);
                        GameCanvas.showKeyHints(-1, -1);
                    } else
                    if(isDownPressed(true))
                    {
                        subLevel = 0;
                        posY -= bodyHeight << 8;
                        posX += (flags[0] ? 12 : -12) << 8;
                        setAction(17, 1);
                        GameCanvas.showKeyHints(-1, -1);
                    }
                break;

            case 16:
                if(animEnded)
                {
                    // After the climb the body is carried 16 px onto the ledge in the direction it
                    // faces.
                    posX += (flags[0] ? -16 : 16) << 8;
                    setAction(0, 1);
                }
                break;

            case 17:
                if(hitBottom >= 3 && hitBottom <= 6)
                {
                    subLevel = 0;
                    setAction(8, 1);
                    GameCanvas.showKeyHints(-1, -1);
                }
                break;

            case 18:
                if(animEnded)
                    setAction(17, 1);
                break;

            case 19:
                if(animEnded)
                {
                    // 15360 is 60 px, which places the body on the ladder below when the step-down
                    // ends.
                    posY += 15360;
                    setAction(7, 1);
                    GameCanvas.showKeyHints(1234, -1);
                }
                break;

            case 20:
                if(animEnded)
                    setAction(0, 1);
                break;
            }
            break;
        }

        case 4:
        {
            if(GameCanvas.invincibleTimer > 0)
                GameCanvas.invincibleTimer--;
            switch(action)
            {
            // Summon form: when its animation ends, control returns to the player and the support
            // form may appear.
            case 0:
                if(animEnded)
                {
                    transferTo(0, 0);
                    DialogueData.swordSpiritOut = true;
                }
                break;

            // The helper's support form follows actor 4, 64 px ahead and 35 px (8960) higher. It
            // clears swordSpiritOut once it leaves the screen.
            case 1:
                label.nameTagKind = -1;
                // It appears once swordSpiritOut is set, taking slot 4's facing; leaving the view
                // also ends the summon.
                if(!flags[3])
                {
                    flags[3] = DialogueData.swordSpiritOut;
                    setMirrored(MapScroller.cells[4].flags[0]);
                    setAction(1, 1);
                    posX = MapScroller.cells[4].posX + ((flags[0] ? -64 : 64) << 8);
                    posY = MapScroller.cells[4].posY - 8960;
                }
                if(!isOnScreen(this))
                {
                    flags[3] = false;
                    DialogueData.swordSpiritOut = false;
                }
                break;

            // The event form waits idle until the strikes clear swordRainActive, then hands
            // control back.
            case 2:
                if(!DialogueData.swordRainActive)
                    transferTo(0, 0);
                break;

            case 3:
                label.nameTagKind = -1;
                if(!flags[3])
                {
                    // Spawns up to ten strikes, at most one per 50-tick cycle. Each drops at an
                    // enemy x saved in DialogueData.strikeTargetX, or a random on-screen x when that slot
                    // is empty. The strike at index 9 ends the event.
                    if(DialogueData.nextStrike < 10 && RandomUtil.cycleReached(50))
                    {
                        flags[3] = DialogueData.swordRainActive;
                        index = DialogueData.nextStrike;
                        posX = DialogueData.strikeTargetX[index];
                        // An empty target is replaced by a random x within the view, in fixed
                        // point like the stored targets.
                        if(posX == 0)
                            posX = RandomUtil.randomBelow(176) + MapScroller.scrollX << 8;
                        posY = MapScroller.scrollY << 8;
                        DialogueData.nextStrike++;
                        setAction(3, 1);
                    }
                } else
                if(!isOnScreen(this))
                {
                    flags[3] = false;
                    if(index >= 9)
                    {
                        DialogueData.swordRainActive = false;
                        GameCanvas.isActive = true;
                    }
                }
                break;

            // Action 4 is the explosion set by handleIncomingHit. After it the strike returns to
            // its waiting action 3 and hides.
            case 4:
                label.nameTagKind = -1;
                if(animEnded)
                {
                    setAction(3, 1);
                    flags[3] = false;
                    if(index >= 9)
                    {
                        DialogueData.swordRainActive = false;
                        GameCanvas.isActive = true;
                    }
                }
                break;

            // The transformation animations 5 to 8 chain into the free control form 9, which
            // starts 16 px (4096) higher.
            case 5:
            case 6:
            case 7:
            case 8:
                if(animEnded)
                {
                    setAction(action + 1, 1);
                    if(action == 9)
                        posY -= 4096;
                }
                break;

            // Once counter has reached 5, one energy is spent and the count restarts, so control
            // costs about one energy per six ticks. Without energy, control returns to the player
            // in action 5.
            case 9:
                if(counter++ >= 5)
                {
                    if(!DialogueData.consumeEnergy(1))
                    {
                        transferTo(0, 5);
                        break;
                    }
                    counter = 0;
                }
                // Side keys fly sideways (10), up rises (11) and down sinks (12). Up is checked
                // after side and breaks out, so it wins over a side press on the same tick.
                if(isSidePressed(true))
                {
                    setMirrored(isLeftPressed(true));
                    setAction(10, 1);
                }
                if(isUpPressed(true))
                {
                    setAction(11, 1);
                    break;
                }
                if(isDownPressed(true))
                    setAction(12, 1);
                break;

            case 10:
                if(counter++ >= 5)
                {
                    if(!DialogueData.consumeEnergy(1))
                    {
                        transferTo(0, 5);
                        break;
                    }
                    counter = 0;
                }
                if(!isSidePressed(true))
                    setAction(9, 1);
                break;

            case 11:
                if(counter++ >= 5)
                {
                    if(!DialogueData.consumeEnergy(1))
                    {
                        transferTo(0, 5);
                        break;
                    }
                    counter = 0;
                }
                if(!isUpPressed(false))
                    setAction(9, 1);
                break;

            case 12:
                if(counter++ >= 5)
                {
                    if(!DialogueData.consumeEnergy(1))
                    {
                        transferTo(0, 5);
                        break;
                    }
                    counter = 0;
                }
                if(!isDownPressed(false))
                    setAction(9, 1);
                // Touching ground while sinking ends the form and returns the player in action 6.
                if(hitBottom >= 3 && hitBottom <= 6)
                    transferTo(0, 6);
                break;

            case 13:
                if(animEnded)
                    transferTo(0, 0);
                break;
            }
            break;
        }

        case 5:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            // These kinds share the quest and shop logic of updateInteraction.
            updateInteraction();
            break;

        case 7:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            // These kinds share the close-range enemy logic.
            updateMeleeEnemy();
            break;

        case 8:
        {
            // Door logic reads the controlled actor, which can also be the helper.
            Actor player = MapScroller.cells[GameCanvas.activeIndex];
            // door leading to another area
            switch(action)
            {
            case 0:
                label.nameTagKind = -1;
                if(GameCanvas.chapterId == 0)
                {
                    // In the starting chapter, dialogue 18 blocks the door without item 32 or 33,
                    // and a one-time message blocks it while quest 2 is below status 2.
                    // messageShown resets once the player steps away.
                    if(isTouchingPlayer())
                    {
                        if(!DialogueData.hasItem(32) && !DialogueData.hasItem(33))
                        {
                            GameCanvas.clearInputState(3);
                            GameCanvas.startDialogue(18, 0);
                        } else
                        if(DialogueData.getStatus(2) < 2)
                        {
                            if(!messageShown)
                                GameCanvas.addMessage("\u73b0\u5728\u51fa\u6751\u592a\u5371\u9669\u4e86\uff0c\u5148\u5728\u6751\u5b50\u91cc\u4e86\u89e3\u4e00\u4e0b\u5427\u3002");
                            messageShown = true;
                            break;
                        }
                    } else
                    {
                        messageShown = false;
                    }
                }
                // Within 10 px horizontally (2560) and at the same height, while health remains,
                // the enter prompt shows. invincibleTimer = 6 keeps the player from being hit
                // meanwhile.
                if(isWithinX(2560) && isWithinY(0) && DialogueData.currentHp > 0)
                {
                    GameCanvas.invincibleTimer = 6;
                    GameCanvas.showKeyHints(1, -1);
                    if(isUpPressed(true))
                    {
                        // Chapter gates apply only to the door in slot 9 while the player is
                        // present. Each shows a blocked message and swallows the press until its
                        // quest reaches the needed status. Chapters 107 and 505 also unlock a map
                        // entry whose state is 10.
                        if(GameCanvas.chapterId == 102)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(5) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 106)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(23) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 107)
                        {
                            if(player.flags[3] && index == 9)
                            {
                                if(DialogueData.getStatus(24) >= 3 && !DialogueData.hasItem(11))
                                {
                                    GameCanvas.startDialogue(45, 0);
                                    GameCanvas.clearInputState(0);
                                    break;
                                }
                                if(DialogueData.getStatus(24) != 4)
                                {
                                    GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                    GameCanvas.clearInputState(0);
                                    break;
                                }
                                if(GameCanvas.mapStates[7] == 10)
                                {
                                    GameCanvas.mapStates[7] = 9;
                                    GameCanvas.addMessage((new StringBuffer()).append("\u5f00\u542f\u65b0\u573a\u666f ").append(GameCanvas.mapNames[7]).toString());
                                    GameCanvas.clearInputState(0);
                                }
                            }
                        } else
                        if(GameCanvas.chapterId == 202)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(8) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 206)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(43) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 302)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(10) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 402)
                        {
                            if(player.flags[3] && index == 9 && DialogueData.getStatus(21) < 2)
                            {
                                GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                                GameCanvas.clearInputState(0);
                                break;
                            }
                        } else
                        if(GameCanvas.chapterId == 505)
                        {
                            if(player.flags[3] && index == 9 && GameCanvas.mapStates[8] == 10)
                            {
                                GameCanvas.mapStates[8] = 9;
                                GameCanvas.addMessage((new StringBuffer()).append("\u5f00\u542f\u65b0\u573a\u666f ").append(GameCanvas.mapNames[8]).toString());
                                GameCanvas.clearInputState(0);
                            }
                        } else
                        if(GameCanvas.chapterId == 605 && player.flags[3] && index == 9 && DialogueData.getStatus(39) < 2)
                        {
                            GameCanvas.addMessage("\u672a\u8fbe\u4efb\u52a1\u8981\u6c42\uff0c\u65e0\u6cd5\u8fdb\u5165\u3002");
                            GameCanvas.clearInputState(0);
                            break;
                        }
                        // The trip starts only from idle or walking: the player is hidden, the
                        // actor in the next slot appears with the same facing, and the press is
                        // consumed.
                        if(player.action == 3 || player.action == 0)
                        {
                            player.flags[3] = false;
                            MapScroller.cells[index + 1].flags[3] = true;
                            MapScroller.cells[index + 1].flags[0] = player.flags[0];
                            GameCanvas.clearInputState(0);
                            GameCanvas.showKeyHints(-1, -1);
                        }
                    }
                    break;
                }
                // Near the door but outside the entry test, the hint is cleared.
                if(isWithinX(5120) && isWithinY(5120))
                    GameCanvas.showKeyHints(-1, -1);
                break;

            case 1:
                label.nameTagKind = -1;
                if(animEnded)
                {
                    // stageChangeRequested asks GameCanvas to load the chapter built below.
                    GameCanvas.stageChangeRequested = true;
                    // For example, hp 3 and subLevel 2 load chapter 302. The arrival door index
                    // travels in arrivalIndex for decode.
                    GameCanvas.chapterId = hp * 100 + subLevel;
                    DialogueData.arrivalIndex = warpTarget[0];
                }
                break;

            case 2:
                label.nameTagKind = -1;
                if(animEnded)
                {
                    // After the exit animation the player takes this actor's place and presence,
                    // and this actor hides.
                    player.flags[3] = flags[3];
                    player.posX = posX;
                    player.posY = posY;
                    flags[3] = false;
                }
                break;
            }
            break;
        }

        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
            updateRangedEnemy();
            break;

        case 58:
            updateBoss58();
            break;

        case 59:
            updateFlyingBoss();
            break;

        case 60:
            updateBoss60();
            break;

        case 61:
            updateTrioBoss();
            break;

        case 65:
            updateBoss65();
            break;

        case 66:
            updateBoss66();
            break;

        case 67:
        {
            label.nameTagKind = -1;
            // confined is cleared so move never stops a platform at ledges or scroll edges; wall
            // and floor collision still apply.
            confined = false;
            switch(action)
            {
            // Leaving the range flips between paired actions whose sheet motions are opposite: 0
            // and 1 or 2 and 3 horizontally, 4 and 5 or 6 and 7 vertically.
            case 0:
            case 2:
                if(isOutsideX())
                    setAction(action + 1, 1);
                updatePlatformContact();
                break;

            case 1:
            case 3:
                if(isOutsideX())
                    setAction(action - 1, 1);
                updatePlatformContact();
                break;

            case 4:
            case 6:
                if(isOutsideY())
                    setAction(action + 1, 1);
                updatePlatformContact();
                break;

            case 5:
            case 7:
                if(isOutsideY())
                    setAction(action - 1, 1);
                updatePlatformContact();
                break;
            }
            break;
        }

        case 68:
        {
            label.nameTagKind = -1;
            Actor player = MapScroller.cells[GameCanvas.activeIndex];
            // Hazard: the damage passed is a tenth of max hp plus defense, and takeHit subtracts
            // that defense again. Max hp 300 and defense 12 give 42, so 30 is dealt.
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getMaxHp() / 10 + DialogueData.getEffectiveDefense(), player.posX < posX, false);
            break;
        }

        case 69:
        {
            if(isTouchingPlayer())
            {
                // A one-shot trigger. stuckTimer -1 is armed, and it is re-armed when the player
                // leaves. When it fires while GameCanvas.loadedFromSave, only that flag is cleared.
                if(stuckTimer < 0)
                {
                    if(GameCanvas.loadedFromSave)
                    {
                        stuckTimer = 0;
                        GameCanvas.loadedFromSave = false;
                        break;
                    }
                    stuckTimer = 0;
                    GameCanvas.requestSavePrompt();
                    GameCanvas.clearInputState(0);
                }
                break;
            }
            stuckTimer = -1;
            break;
        }

        case 70:
        {
            label.nameTagKind = -1;
            // Kinds 70 to 73 are scripted scenes that block input every tick, chain three actions
            // by animation and dialogue, then disappear.
            GameCanvas.clearInputState(3);
            switch(action)
            {
            case 0:
                if(animEnded)
                {
                    setAction(1, 1);
                    GameCanvas.startDialogue(21, 0);
                }
                break;

            case 1:
                // The scene moves on once the player is within 40 px (10240) at the same height.
                if(isWithinX(10240) && isWithinY(0))
                {
                    GameCanvas.startDialogue(23, 0);
                    setAction(2, 1);
                    GameCanvas.inCutscene = false;
                }
                break;

            case 2:
                if(animEnded)
                {
                    MapScroller.cells[GameCanvas.activeIndex].setAction(0, 1);
                    GameCanvas.startDialogue(24, 0);
                    flags[3] = false;
                }
                break;
            }
            break;
        }

        case 71:
        {
            label.nameTagKind = -1;
            GameCanvas.clearInputState(3);
            switch(action)
            {
            case 0:
                if(animEnded)
                {
                    setAction(1, 1);
                    GameCanvas.startDialogue(29, 0);
                }
                break;

            case 1:
                if(animEnded)
                    setAction(2, 1);
                break;

            case 2:
                if(animEnded)
                {
                    GameCanvas.startDialogue(30, 0);
                    flags[3] = false;
                }
                break;
            }
            break;
        }

        case 72:
        {
            label.nameTagKind = -1;
            GameCanvas.clearInputState(3);
            switch(action)
            {
            case 0:
                if(animEnded)
                {
                    setAction(1, 1);
                    GameCanvas.startDialogue(34, 0);
                }
                break;

            case 1:
                if(animEnded)
                    setAction(2, 1);
                break;

            case 2:
                if(animEnded)
                {
                    GameCanvas.startDialogue(35, 0);
                    flags[3] = false;
                }
                break;
            }
            break;
        }

        case 73:
        {
            label.nameTagKind = -1;
            GameCanvas.clearInputState(3);
            switch(action)
            {
            case 0:
                if(animEnded)
                {
                    setAction(1, 1);
                    if(GameCanvas.chapterId == 609)
                    {
                        if(!DialogueData.hasItem(32))
                            GameCanvas.startDialogue(68, 0);
                        else
                            GameCanvas.startDialogue(65, 0);
                    } else
                    {
                        GameCanvas.startDialogue(40, 0);
                    }
                }
                break;

            case 1:
                // In chapter 609 the scene waits at step 1 until item 32 is owned.
                if(animEnded && (GameCanvas.chapterId != 609 || DialogueData.hasItem(32)))
                    setAction(2, 1);
                break;

            case 2:
                if(animEnded)
                {
                    if(GameCanvas.chapterId == 404)
                        GameCanvas.startDialogue(41, 0);
                    flags[3] = false;
                }
                break;
            }
            break;
        }

        case 74:
        {
            label.nameTagKind = -1;
            // Kind 74 acts as a solid barrier while present, pushing the player back out of its
            // body.
            Actor player = MapScroller.cells[GameCanvas.activeIndex];
            switch(action)
            {
            case 0:
                // push the player out of this solid actor
                if(flags[3])
                {
                    // Only while the boxes overlap vertically. The push is at most 8 px (2048) per
                    // tick plus the player's own velocity; closer than that, the player is set
                    // flush. Tile collision is rechecked after the shift.
                    if(posY + (bounds[1] << 8) <= player.posY + (player.bounds[3] << 8) && posY + (bounds[3] << 8) >= player.posY + (player.bounds[1] << 8))
                        if(posX > player.posX)
                        {
                            int edge = posX + (bounds[0] - player.getBounds()[2] << 8);
                            if(player.posX > edge)
                            {
                                if(player.posX - edge > 2048)
                                    player.posX -= 2048 + player.velX;
                                else
                                    player.posX = edge;
                                player.collidesVertical(1, false);
                                player.collidesHorizontal(-1, false);
                            }
                        } else
                        {
                            int edge = posX + (bounds[2] - player.getBounds()[0] << 8);
                            if(player.posX < edge)
                            {
                                if(edge - player.posX > 2048)
                                    player.posX += 2048 - player.velX;
                                else
                                    player.posX = edge;
                                player.collidesVertical(1, false);
                                player.collidesHorizontal(1, false);
                            }
                        }
                }
                // A player at or left of this actor is kept no higher than 82 px (12800 + 8192)
                // below its anchor.
                if(player.posY - 12800 <= posY + 8192 && player.posX <= posX)
                    player.posY = posY + 12800 + 8192;
                // Status 4 of quest 29 opens the barrier: the camera pans here (1), the opening
                // animation plays (2), the camera pans back (3) and the actor disappears.
                if(DialogueData.getStatus(29) == 4)
                    setAction(1, 1);
                break;

            case 1:
                // panCameraTo moves the cursor to this actor and returns true once the cursor stops,
                // then panCameraBack moves it back. Both depend on GameCanvas.cameraMoved clearing.
                if(panCameraTo(index))
                    setAction(2, 1);
                break;

            case 2:
                if(animEnded)
                    setAction(3, 1);
                break;

            case 3:
                if(panCameraBack())
                    flags[3] = false;
                break;
            }
            break;
        }
        }
        return true;
    }

    /**
     * Scans the body's side column for a wall tile (type 3) and snaps flush against it. dir -1 is
     * left and 1 is right. probe looks one pixel further out and forces the hit record. A cell left
     * of x=0 uses column -1, which is left to TileMap.
     */
    private boolean collidesHorizontal(int dir, boolean probe)
    {
        // The helper's flying forms pass through walls.
        if(kind == 4 && (action == 1 || action == 3))
            return false;
        int px = posX >> 8;
        int checkX;
        if(dir == -1)
        {
            checkX = px + bounds[0];
            if(probe)
                checkX--;
        } else
        {
            checkX = px + bounds[2];
            if(probe)
                checkX++;
        }
        int cellX;
        if(checkX < 0)
            cellX = -1;
        else
            cellX = checkX / TileMap.tileWidth;
        // Rows from one pixel below the box top down to its bottom are scanned from the bottom up,
        // so the lowest wall cell is found first.
        int rowTop = ((posY >> 8) + bounds[1] + 1) / TileMap.tileHeight;
        int rowBottom = ((posY >> 8) + bounds[3]) / TileMap.tileHeight;
        byte tile = 0;
        for(int row = rowBottom; row >= rowTop; row--)
        {
            if((tile = TileMap.getTileType(cellX, row)) != 3)
                continue;
            // Snaps flush: a left wall puts the box's left edge on the cell's right side, and a
            // right wall puts the right edge 1 px before the cell. With 16 px tiles, cell 4 on the
            // left and bounds[0] -6, x becomes 80 + 6 = 86 px.
            if(dir == -1 || dir == 0 && flags[0])
                posX = (cellX + 1) * TileMap.tileWidth - bounds[0] << 8;
            else
                posX = cellX * TileMap.tileWidth - 1 - bounds[2] << 8;
            probe = true;
            break;
        }

        // The hit is recorded only when probing or after a snap, so a plain miss keeps move's -1.
        if(probe)
            if(dir == -1)
                hitLeft = tile;
            else
            if(dir == 1)
                hitRight = tile;
        if(tile == 3)
            return true;
        return false;
    }

    /**
     * Tests the row at the feet (dir above 0) or at the head (dir below 0) across every column the
     * body spans, snaps posY onto a floor or under a ceiling, and records hitBottom or hitTop.
     * Floors are types 3 and 4, ceilings only 3, so type 4 can be jumped through. For kinds below
     * 5 that are not rising, slopes 5 and 6 are tried first. Returns true on a solid hit.
     */
    private boolean collidesVertical(int dir, boolean probe)
    {
        // The kind and action pairs listed skip tile collision entirely. Kind 65 collides only in
        // action 7, and only at or below 272 px (69632).
        if(kind == 4 && (action == 1 || action == 3) || kind == 59 && (action == 12 || action == 10) || kind == 62 && (action == 7 || action == 9) || kind == 64 && (action == 7 || action == 9) || kind == 63 && (action == 7 || action == 9) || kind == 65 && (action != 7 || posY < 69632) || kind == 66 && (action == 8 || action == 10))
            return false;
        int colLeft = ((posX >> 8) + bounds[0]) / TileMap.tileWidth;
        int colRight = ((posX >> 8) + bounds[2]) / TileMap.tileWidth;
        int py = posY >> 8;
        // dir 0 tests the row at the anchor itself.
        if(dir < 0)
        {
            py += bounds[1];
            if(probe)
                py--;
        } else
        if(dir > 0)
        {
            py += bounds[3];
            if(probe)
                py++;
        }
        int rowCheck = py / TileMap.tileHeight;
        byte tile = 0;
        // slopes (tile types 5 and 6)
        if(velY >= 0 && kind < 5)
        {
            boolean faceRight = flags[0];
            int sx = ((posX >> 8) + bounds[2]) / TileMap.tileWidth;
            // sxRem is how far the right edge sits from its cell's last column, and exRem how far
            // the left edge sits into its cell; slopes change height by one pixel per pixel, so
            // these give the surface height.
            int sxRem = TileMap.tileWidth - 1 - ((posX >> 8) + bounds[2]) % TileMap.tileWidth;
            int syA = ((posY >> 8) + (faceRight ? 1 : 0)) / TileMap.tileHeight;
            int ex = ((posX >> 8) + bounds[0]) / TileMap.tileWidth;
            int exRem = ((posX >> 8) + bounds[0]) % TileMap.tileWidth;
            int syB = ((posY >> 8) + (faceRight ? 0 : 1)) / TileMap.tileHeight;
            int fixed;
            // Type 5 under the right edge sets the feet sxRem px below the cell top. With 16 px
            // tiles, row 10, bounds[3] 0 and sxRem 5, y becomes 159 + 5 = 164 px. Type 6 works the
            // same from the left edge.
            if(TileMap.getTileType(sx, syA) == 5)
            {
                posY = (syA * TileMap.tileHeight - 1 - bounds[3]) + sxRem << 8;
                fixed = 1;
            } else
            if(TileMap.getTileType(ex, syB) == 6)
            {
                if(!faceRight)
                    posY = (syB * TileMap.tileHeight - 1 - bounds[3]) + exRem << 8;
                else
                    posY = (syB * TileMap.tileHeight + 1 - bounds[3]) + exRem << 8;
                fixed = 1;
            } else
            if(faceRight)
            {
                if(TileMap.getTileType(sx, syA + 1) == 5)
                {
                    posY = (syA + 1) * TileMap.tileHeight - bounds[3] + sxRem << 8;
                    fixed = 1;
                } else
                if(TileMap.getTileType(sx + 1, syA) == 5)
                {
                    posY = ((syA + 1) * TileMap.tileHeight - 1 - bounds[3]) << 8;
                    fixed = 1;
                } else
                if(TileMap.getTileType(ex, syB - 1) == 6)
                {
                    posY = ((syB - 1) * TileMap.tileHeight - 1 - bounds[3]) + exRem << 8;
                    fixed = 1;
                } else
                {
                    fixed = 0;
                }
            } else
            if(TileMap.getTileType(sx, syA - 1) == 5)
            {
                posY = (syA - 1) * TileMap.tileHeight - 1 - bounds[3] + sxRem << 8;
                fixed = 1;
            } else
            if(TileMap.getTileType(ex, syB + 1) == 6)
            {
                posY = ((syB + 1) * TileMap.tileHeight - bounds[3]) + exRem << 8;
                fixed = 1;
            } else
            if(TileMap.getTileType(ex - 1, syB) == 6)
            {
                posY = ((syB + 1) * TileMap.tileHeight - 1 - bounds[3]) << 8;
                fixed = 1;
            } else
            {
                fixed = 0;
            }
            // A slope hit is recorded as type 5 and counts as ground.
            if(fixed != 0)
            {
                tile = 5;
                probe = true;
            }
        }
        if(tile != 5)
        {
            int col = colLeft;
            while(col <= colRight)
            {
                tile = TileMap.getTileType(col, rowCheck);
                // Scanning goes on past tiles that do not stop this direction: below, only types 3
                // and 4 stop; above, only 3.
                if(dir < 0 && tile != 3 || dir > 0 && (tile < 3 || tile > 4))
                {
                    col++;
                } else
                {
                    // A ceiling snap puts the box top at the bottom of the row; a floor snap puts
                    // the feet 1 px above the row.
                    if(dir == -1)
                        posY = (rowCheck + 1) * TileMap.tileHeight - bounds[1] << 8;
                    else
                    if(dir == 1)
                        posY = rowCheck * TileMap.tileHeight - 1 - bounds[3] << 8;
                    probe = true;
                    break;
                }
            }
        }
        if(probe)
            if(dir < 0)
                hitTop = tile;
            else
            if(dir > 0)
                hitBottom = tile;
        if(dir == -1)
        {
            if(tile == 3)
                return true;
            return false;
        }
        if(tile >= 3 && tile <= 4)
            return true;
        return false;
    }

    /**
     * Looks for a ladder (type 7) in the anchor's column, first one pixel inside the head (returns
     * -1), then just below the feet (returns 1), else returns 0. With snap the body is centred in
     * the column; 16 px tiles and column 3 give x 56 px.
     */
    private int findLadder(boolean snap)
    {
        int px = posX >> 8;
        int rowA = ((posY >> 8) + bounds[1] + 1) / TileMap.tileHeight;
        int rowB = ((posY >> 8) + bounds[3] + 1) / TileMap.tileHeight;
        int colX = px / TileMap.tileWidth;
        if(TileMap.getTileType(colX, rowA) == 7)
        {
            if(snap)
                posX = colX * TileMap.tileWidth + TileMap.tileWidth / 2 << 8;
            return -1;
        }
        if(TileMap.getTileType(colX, rowB) == 7)
        {
            if(snap)
                posX = colX * TileMap.tileWidth + TileMap.tileWidth / 2 << 8;
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * True when the ladder ends: dir -1 checks the head row, dir 1 the feet row. Any other dir
     * returns false.
     */
    private boolean isOffLadder(int dir)
    {
        int px = posX >> 8;
        int rowA = ((posY >> 8) + bounds[1] + 1) / TileMap.tileHeight;
        int rowB = ((posY >> 8) + bounds[3]) / TileMap.tileHeight;
        int colX = px / TileMap.tileWidth;
        if(dir == -1)
        {
            if(TileMap.getTileType(colX, rowA) != 7)
                return true;
        } else
        {
            if(dir == 1 && TileMap.getTileType(colX, rowB) != 7)
                return true;
        }
        return false;
    }

    /**
     * Moves by the current velocity in equal sub-steps, one more than the whole tiles crossed per
     * tick, so a fast body cannot skip a tile. velX 8192 (32 px) with 16 px tiles gives 3
     * sub-steps of 2730. Each sub-step resolves x before y, and a blocked axis stays stopped for
     * the rest of the move. Returns false without moving when still and not forced.
     */
    public final boolean move(boolean force)
    {
        if(!force && velX == 0 && velY == 0)
            return false;
        int steps = Math.max(Math.abs(velX / TileMap.tileWidth) >> 8, Math.abs(velY / TileMap.tileHeight) >> 8) + 1;
        int stepX = velX / steps;
        int stepY = velY / steps;
        hitLeft = -1;
        hitRight = -1;
        hitTop = -1;
        hitBottom = -1;
        // Kinds 5 and above, except 22, stop horizontally while confined at a ledge with no
        // vertical motion, at a wall or at a scroll edge. They also never step beyond a range
        // whose limits are both positive.
        if(kind >= 5 && kind != 22)
        {
            if(confined && (!hasFloorAhead(stepX > 0) && stepY == 0 || blockedAhead(stepX > 0) || reachedEdge(posX >> 8, stepX > 0)))
                stepX = 0;
            if(limitLeft > 0 && limitRight > 0)
            {
                if(posX < limitLeft && stepX < 0)
                    stepX = 0;
                if(posX > limitRight && stepX > 0)
                    stepX = 0;
            }
        }
        for(int n = 0; n < steps; n++)
        {
            posX += stepX;
            if(velX != 0)
            {
                boolean hitH;
                if(velX > 0)
                    hitH = collidesHorizontal(1, false);
                else
                    hitH = collidesHorizontal(-1, false);
                if(hitH)
                    stepX = 0;
            }
            posY += stepY;
            if(velY != 0)
            {
                boolean hitV;
                if(velY > 0)
                    hitV = collidesVertical(1, false);
                else
                    hitV = collidesVertical(-1, false);
                if(hitV)
                    stepY = 0;
            }
        }

        // a moving platform carries the player standing on it
        if(kind == 67)
        {
            if(messageShown)
            {
                Actor player = MapScroller.cells[GameCanvas.activeIndex];
                player.posX += stepX;
                player.posY += stepY;
            }
        }
        // A blocked vertical step clears velY. A landing also clears accY, so gravity stays off
        // until setAction reloads it.
        if(stepY == 0)
        {
            if(velY > 0)
                accY = 0;
            velY = 0;
        }
        // Sides not touched while moving are probed at rest, so hitBottom tells idle states
        // whether ground lies underfoot.
        if(hitLeft == -1 && velX <= 0)
            collidesHorizontal(-1, true);
        if(hitRight == -1 && velX >= 0)
            collidesHorizontal(1, true);
        if(hitTop == -1 && velY <= 0)
            collidesVertical(-1, true);
        if(hitBottom == -1 && velY >= 0)
            collidesVertical(1, true);
        return true;
    }

    /**
     * Input helpers are blocked while dead, in a message or during a cutscene (inCutscene).
     * newPress reads the keys pressed this frame (keysPressed), otherwise the keys held (keysDown).
     */
    private boolean isFirePressed(boolean newPress)
    {
        // The masks are 0x4020 for fire, 0x900 for down, 0x404 for up, 0x1010 for left and 0x3050
        // for either side, the same across these helpers and the inline key tests in update.
        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
        {
            int keys = newPress ? GameCanvas.keysPressed : GameCanvas.keysDown;
            if((keys & 0x4020) != 0)
                return true;
            return false;
        }
        return false;
    }

    private boolean isDownPressed(boolean newPress)
    {
        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
        {
            int keys = newPress ? GameCanvas.keysPressed : GameCanvas.keysDown;
            if((keys & 0x900) != 0)
                return true;
            return false;
        }
        return false;
    }

    private boolean isUpPressed(boolean newPress)
    {
        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
        {
            int keys = newPress ? GameCanvas.keysPressed : GameCanvas.keysDown;
            if((keys & 0x404) != 0)
                return true;
            return false;
        }
        return false;
    }

    private boolean isLeftPressed(boolean newPress)
    {
        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
        {
            int keysPressed = GameCanvas.keysPressed;
            if((keysPressed & 0x1010) != 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * The key sets here are the reverse of the other helpers: held picks keysDown. Mask 0x3050 covers
     * both horizontal directions.
     */
    private boolean isSidePressed(boolean held)
    {
        if(DialogueData.currentHp >= 0 && !GameCanvas.messageShown && !GameCanvas.inCutscene)
        {
            int keys = held ? GameCanvas.keysDown : GameCanvas.keysPressed;
            if((keys & 0x3050) != 0)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Turns the actor: motion and camera lead change sign and the body box is rebuilt. Asking for
     * the current facing does nothing.
     */
    public final void setMirrored(boolean mirrored)
    {
        if(flags[0] == mirrored)
        {
            return;
        } else
        {
            flags[0] = mirrored;
            velX = -velX;
            accX = -accX;
            cameraLead = -cameraLead;
            computeBounds();
            return;
        }
    }

    /**
     * Starts a state. -1 clears the frame, so update skips the actor. Otherwise the animation
     * restarts at step 0, animEnded clears, the body box is rebuilt, and four motion values are
     * read from sheet.offsets at action times 4: velX, velY, accX, accY; action 3 uses entries 12
     * to 15. flags[0] negates the x pair and flags[1] the y pair.
     */
    final void setAction(int newAction, int priority)
    {
        animEnded = false;
        action = newAction;
        if(action == -1)
        {
            frameIndex = -1;
            animStep = -1;
            computeBounds();
            return;
        }
        animStep = 0;
        frameTick = 0;
        frameIndex = sheet.getStepFrame(action, animStep);
        lookedAt = false;
        computeBounds();
        velX = sheet.offsets[action << 2];
        if(flags[0])
            velX = -velX;
        velY = sheet.offsets[(action << 2) + 1];
        if(flags[1])
            velY = -velY;
        accX = sheet.offsets[(action << 2) + 2];
        if(flags[0])
            accX = -accX;
        accY = sheet.offsets[(action << 2) + 3];
        if(flags[1])
            accY = -accY;
    }

    /**
     * Each frame has 8 palette bytes: the body box as left, top, right, bottom, then the attack
     * box used by overlapsActor. Facing flips the horizontal edges, so left -6 and right 10 become
     * -10 and 6. Without a frame or a palette the box is all zero.
     */
    private int[] computeBounds()
    {
        for(int i = 0; i < 4; i++)
            bounds[i] = 0;

        byte[] palette = sheet.palette;
        if(frameIndex != -1 && palette != null)
        {
            frameIndex &= 0xff;
            bounds[1] = palette[(frameIndex << 3) + 1];
            bounds[3] = palette[(frameIndex << 3) + 3];
            if(flags[0])
            {
                bounds[0] = (byte)-palette[(frameIndex << 3) + 2];
                bounds[2] = (byte)-palette[frameIndex << 3];
            } else
            {
                bounds[0] = palette[frameIndex << 3];
                bounds[2] = palette[(frameIndex << 3) + 2];
            }
        }
        return bounds;
    }

    /**
     * Acts only within 264 px horizontally of the controlled actor, one and a half view widths.
     */
    private boolean isNearPlayer()
    {
        if(Math.abs(posX - MapScroller.cells[GameCanvas.activeIndex].posX) >> 8 < 264)
            return true;
        return false;
    }

    /**
     * Ranges are fixed point, so 2560 means 10 px; the test is inclusive.
     */
    private boolean isWithinX(int range)
    {
        if(Math.abs(posX - MapScroller.cells[GameCanvas.activeIndex].posX) <= range)
            return true;
        return false;
    }

    private boolean isWithinY(int range)
    {
        if(Math.abs(posY - MapScroller.cells[GameCanvas.activeIndex].posY) <= range)
            return true;
        return false;
    }

    /**
     * Ground test one pixel below the feet and one pixel beyond the leading edge. Only types 3 and
     * up other than slopes 5 and 6 count, and beyond the right map edge there is no floor.
     */
    private boolean hasFloorAhead(boolean facingRight)
    {
        int bottom = (posY >> 8) + bounds[3] + 1;
        int rowY = bottom / TileMap.tileHeight;
        int colX;
        if(!facingRight)
        {
            colX = ((posX >> 8) + bounds[0] - 1) / TileMap.tileWidth;
        } else
        {
            colX = ((posX >> 8) + bounds[2] + 1) / TileMap.tileWidth;
            if((posX >> 8) + bounds[2] + 1 >= TileMap.mapWidth * TileMap.tileWidth)
                return false;
        }
        if(TileMap.getTileType(colX, rowY) >= 3 && TileMap.getTileType(colX, rowY) != 5 && TileMap.getTileType(colX, rowY) != 6)
            return true;
        return false;
    }

    /**
     * Starts a cutscene: it blocks input and moves the cursor to y. Returns true only when the
     * cursor is already at y and GameCanvas.cameraMoved is clear.
     */
    private static boolean panCameraTo(int y)
    {
        GameCanvas.inCutscene = true;
        if(GameCanvas.cameraTarget != y)
            GameCanvas.cameraTarget = y;
        else
        if(!GameCanvas.cameraMoved)
            return true;
        return false;
    }

    /**
     * Sends the camera back to the controlled actor. The first call only retargets; once the
     * camera has settled, the cutscene flag is cleared and true is returned.
     */
    private static boolean panCameraBack()
    {
        if(GameCanvas.cameraTarget != GameCanvas.activeIndex)
            GameCanvas.cameraTarget = GameCanvas.activeIndex;
        else
        if(!GameCanvas.cameraMoved)
        {
            GameCanvas.inCutscene = false;
            return true;
        }
        return false;
    }

    private boolean canAttackPlayer(int dx, int dy)
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        // dx and dy are in pixels. The actor must also face the player.
        if(isWithinX(dx << 8) && isWithinY(dy << 8) && isFacing(player) && isTargetable(player))
            return true;
        return false;
    }

    private boolean isFacing(Actor other)
    {
        // True when the actor faces toward the other actor. Enemy art faces left, so a flipped
        // enemy faces right and is true when the other is on its right.
        if(posX - other.posX < 0 ? flags[0] : !flags[0])
            return true;
        return false;
    }

    /**
     * Whether the controlled actor can be hurt now. Slot 0 can be hurt only while idle, walking or
     * firing (0, 3, 20); slots 1 to 3 always; the helper only in its summon or free control
     * actions (0, 5 to 12). Any other slot is never hit.
     */
    private static boolean isTargetable(Actor other)
    {
        if(GameCanvas.activeIndex == 0)
        {
            if(other.action == 0 || other.action == 3 || other.action == 20)
                return true;
        } else
        {
            if(GameCanvas.activeIndex < 4)
                return true;
            if(GameCanvas.activeIndex == 4 && (other.action == 0 || other.action >= 5 && other.action <= 12))
                return true;
        }
        return false;
    }

    /**
     * Ground enemy logic: it stands and watches (0), patrols (1), attacks lightly (2) or strongly
     * (3), recoils (4, or heavily 5 then 6), and dies through onDefeated when a recoil ends at 0
     * hp. Overlap of its attack box with the player's body hurts the player every tick, subject to
     * invincibility.
     */
    private void updateMeleeEnemy()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        // The scenes for kinds 35 and 36 hold the enemy still until the player comes within 80 px
        // (20480) at the same height; then the dialogue starts and the marker moves on from -1.
        if(kind == 35)
        {
            if(DialogueData.getStatus(8) == 2 && DialogueData.scriptMarkers[2] == -1)
            {
                if(isWithinX(20480) && isWithinY(0))
                {
                    GameCanvas.startDialogue(25, 0);
                    DialogueData.scriptMarkers[2]++;
                }
                return;
            }
        } else
        if(kind == 36 && DialogueData.getStatus(29) == 2 && DialogueData.scriptMarkers[5] == -1)
        {
            if(isWithinX(20480) && isWithinY(0))
            {
                player.transferTo(0, 0);
                setMirrored(true);
                GameCanvas.startDialogue(46, 0);
                MapScroller.scrollTo(0, 460);
                DialogueData.scriptMarkers[5]++;
            }
            return;
        }
        // During the strike event each visible enemy that is still alive writes its x into the
        // first target slot still 0, which the strike spawner in update reads.
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        if(player.overlapsActor(this) && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
        switch(action)
        {
        case 0:
            // Decisions happen once per loop of the idle animation. In reach (50 px, 16 px
            // vertically, facing the player) it waits 7 loops, then rolls out of 500: at most
            // level * 5 + 100 picks the strong attack, a threshold of 150 at level 10. A player
            // behind it within 100 px makes it turn, and seven loops with nothing to do start a
            // patrol.
            if(!GameCanvas.inCutscene && isNearPlayer() && !handleIncomingHit() && GameCanvas.isActive)
            {
                if(animEnded)
                {
                    if(canAttackPlayer(50, 16))
                    {
                        counter++;
                        if(counter > 6)
                        {
                            if(RandomUtil.randomBelow(500) <= level * 5 + 100)
                                setAction(3, 1);
                            else
                                setAction(2, 1);
                            counter = 0;
                            return;
                        }
                        break;
                    }
                    if(isWithinX(25600) && isWithinY(4096) && isTargetable(player) && !isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        // A patrol gives way to idle in a cutscene, while enemies are paused, when the player
        // comes into reach, or to turn toward a player behind. It also turns round at a blocked
        // path, at the end of its leg or at a range limit.
        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer() && !handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(canAttackPlayer(50, 16))
                {
                    setAction(0, 1);
                    return;
                }
                if(isWithinX(25600) && isWithinY(4096) && isTargetable(player))
                {
                    if(!isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    break;
                }
                if(!isPathBlocked(flags[0]) && !waitDone() && !atLimit())
                    break;
                setMirrored(!flags[0]);
                setAction(0, 1);
                return;
            }
            break;

        case 2:
            if(!handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(animEnded)
                {
                    setAction(0, 1);
                    return;
                }
            }
            break;

        case 3:
            if(!handleIncomingHit() && animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        // Recoil states finish their animation before death is checked, so a killing blow plays
        // the full recoil.
        case 4:
            if(!handleIncomingHit() && animEnded)
            {
                if(hp <= 0)
                {
                    onDefeated();
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    onDefeated();
                    return;
                }
                setAction(6, 1);
                return;
            }
            break;

        case 6:
            if(animEnded)
                setAction(0, 1);
            break;
        }
    }

    /**
     * Ranged form of the ground enemy, with reach 100 px and a turn range of 120 px (30720). It
     * has no body contact damage of its own. Its strong attack (3) launches the projectile in slot
     * index+1, which runs action 7 of this same method.
     */
    private void updateRangedEnemy()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        // Kind 47's scene starts dialogue 20 within 80 px, advances marker 0 and sets marker 1 to
        // -1.
        if(kind == 47 && DialogueData.getStatus(5) == 2 && DialogueData.scriptMarkers[0] == -1)
        {
            if(isWithinX(20480) && isWithinY(0))
            {
                GameCanvas.startDialogue(20, 0);
                DialogueData.scriptMarkers[0]++;
                DialogueData.scriptMarkers[1] = -1;
            }
            return;
        }
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer() && !handleIncomingHit() && GameCanvas.isActive)
            {
                if(animEnded)
                {
                    if(canAttackPlayer(100, 16))
                    {
                        counter++;
                        if(counter > 6)
                        {
                            // The strong attack is picked only while the projectile slot is free.
                            if(RandomUtil.randomBelow(500) <= level * 5 + 100 && !MapScroller.cells[index + 1].flags[3])
                                setAction(3, 1);
                            else
                                setAction(2, 1);
                            counter = 0;
                            return;
                        }
                        break;
                    }
                    if(isWithinX(30720) && isWithinY(4096) && isTargetable(player) && !isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer() && !handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(canAttackPlayer(100, 16))
                {
                    setAction(0, 1);
                    return;
                }
                if(isWithinX(30720) && isWithinY(4096) && isTargetable(player))
                {
                    if(!isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    break;
                }
                if(!isPathBlocked(flags[0]) && !waitDone() && !atLimit())
                    break;
                setMirrored(!flags[0]);
                setAction(0, 1);
                return;
            }
            break;

        case 2:
            if(!handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(animEnded)
                {
                    setAction(0, 1);
                    return;
                }
            }
            break;

        // When the throw ends, the projectile appears at the thrower's position with its facing.
        case 3:
            if(!handleIncomingHit() && animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 1].flags[3] = true;
                MapScroller.cells[index + 1].posX = posX;
                MapScroller.cells[index + 1].posY = posY;
                MapScroller.cells[index + 1].setMirrored(flags[0]);
                return;
            }
            break;

        case 4:
            if(!handleIncomingHit() && animEnded)
            {
                if(hp <= 0)
                {
                    onDefeated();
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    onDefeated();
                    return;
                }
                setAction(6, 1);
                return;
            }
            break;

        case 6:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        // Projectile: it hurts on attack-box overlap and disappears off screen or on meeting a
        // wall.
        case 7:
            label.nameTagKind = -1;
            confined = false;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            if(isOnScreen(this) && hitLeft != 3 && hitRight != 3)
                break;
            flags[3] = false;
            break;
        }
    }

    /**
     * Quest givers and service actors. Actions 0 to 3 follow quest progress, set to a status
     * modulo 4, so status 6 gives 2. When the idle or walking player stands against it, fire opens
     * the shop for kind 11, the equipment menu for kind 13 or else the quest list; the choice
     * comes back through GameCanvas.confirmMode and selectedId.
     */
    private void updateInteraction()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(action < 4)
        {
            if(!isOnScreen(this))
                return;
            // stuckTimer 1 means this actor shows the hint, and it is cleared once the player
            // leaves.
            if(!isTouchingPlayer() && stuckTimer == 1)
            {
                GameCanvas.showKeyHints(-1, -1);
                stuckTimer = -1;
            }
            if(GameCanvas.selectedId < 0)
            {
                // With no quest selected, quests 44 to 80 can only raise the action, never lower
                // it, so the highest stage among them wins.
                for(int i = 44; i < 81; i++)
                {
                    if(DialogueData.getStatus(i) > 0 && DialogueData.getQuestNpc(i) == kind && action != DialogueData.getStatus(i) % 4 && action < DialogueData.getStatus(i) % 4)
                        setAction(DialogueData.getStatus(i) % 4, 1);
                }

                // The main quest's stage is applied last and ends the update for its giver.
                if(action != DialogueData.getStatus(DialogueData.currentMainQuest) % 4 && DialogueData.getQuestNpc(DialogueData.currentMainQuest) == kind)
                {
                    if(action < DialogueData.getStatus(DialogueData.currentMainQuest) % 4)
                        setAction(DialogueData.getStatus(DialogueData.currentMainQuest) % 4, 1);
                    return;
                }
            } else
            if(DialogueData.getStatus(GameCanvas.selectedId) > 0 && DialogueData.getQuestNpc(GameCanvas.selectedId) == kind && action != DialogueData.getStatus(GameCanvas.selectedId) % 4)
                setAction(DialogueData.getStatus(GameCanvas.selectedId) % 4, 1);
        }
        switch(action)
        {
        // In idle, only kinds 11 and 13 respond, opening their menus with false.
        case 0:
            if(isNearPlayer() && isTouchingPlayer() && GameCanvas.activeIndex == 0 && (player.action == 0 || player.action == 3))
            {
                if(kind == 11 || kind == 13)
                {
                    GameCanvas.showKeyHints(5, -1);
                    stuckTimer = 1;
                }
                if(isFirePressed(true) && (player.action == 0 || player.action == 3))
                {
                    if(kind == 11)
                    {
                        cMIDlet.game.initShopMenu(false);
                        GameCanvas.clearInputState(0);
                        return;
                    }
                    if(kind == 13)
                    {
                        cMIDlet.game.initEquipMenu(false);
                        GameCanvas.clearInputState(0);
                        return;
                    }
                }
            }
            break;

        case 1:
            if(isNearPlayer() && isTouchingPlayer() && GameCanvas.activeIndex == 0 && (player.action == 0 || player.action == 3))
            {
                GameCanvas.showKeyHints(5, -1);
                stuckTimer = 1;
                if(isFirePressed(true) && (player.action == 0 || player.action == 3))
                {
                    if(kind == 11)
                        cMIDlet.game.initShopMenu(true);
                    else
                    if(kind == 13)
                        cMIDlet.game.initEquipMenu(true);
                    else
                        cMIDlet.game.openQuestList(kind);
                    GameCanvas.clearInputState(0);
                }
                // A confirmed choice accepts the quest and plays its opening dialogue; an actor
                // that is not that quest's giver returns to idle.
                if(GameCanvas.confirmMode)
                {
                    DialogueData.acceptQuest(GameCanvas.selectedId);
                    if(DialogueData.getQuestNpc(GameCanvas.selectedId) != kind)
                        setAction(0, 1);
                    GameCanvas.startDialogue(GameCanvas.selectedId, 1);
                    GameCanvas.confirmMode = false;
                    GameCanvas.selectedId = -1;
                    return;
                }
            }
            break;

        case 2:
            if(isNearPlayer() && isTouchingPlayer() && GameCanvas.activeIndex == 0 && (player.action == 0 || player.action == 3))
            {
                GameCanvas.showKeyHints(5, -1);
                stuckTimer = 1;
                if(isFirePressed(true) && (player.action == 0 || player.action == 3))
                {
                    if(kind == 11)
                        cMIDlet.game.initShopMenu(true);
                    else
                    if(kind == 13)
                        cMIDlet.game.initEquipMenu(true);
                    else
                        cMIDlet.game.openQuestList(kind);
                    GameCanvas.clearInputState(0);
                }
                if(GameCanvas.confirmMode)
                {
                    // Status 1 is accepted as in action 1; status 3 is handed in when
                    // readyToHandIn allows, which plays the closing dialogue.
                    if(DialogueData.getStatus(GameCanvas.selectedId) == 1)
                    {
                        DialogueData.acceptQuest(GameCanvas.selectedId);
                        if(DialogueData.getQuestNpc(GameCanvas.selectedId) != kind)
                            setAction(0, 1);
                        GameCanvas.startDialogue(GameCanvas.selectedId, 1);
                        GameCanvas.confirmMode = false;
                        GameCanvas.selectedId = -1;
                        return;
                    }
                    if(DialogueData.getStatus(GameCanvas.selectedId) == 3)
                    {
                        if(DialogueData.readyToHandIn(GameCanvas.selectedId, kind))
                        {
                            setAction(0, 1);
                            GameCanvas.startDialogue(GameCanvas.selectedId, 2);
                        }
                        GameCanvas.confirmMode = false;
                        GameCanvas.selectedId = -1;
                        return;
                    }
                }
            }
            break;

        case 3:
            if(isNearPlayer() && isTouchingPlayer() && GameCanvas.activeIndex == 0 && (player.action == 0 || player.action == 3))
            {
                GameCanvas.showKeyHints(5, -1);
                stuckTimer = 1;
                if(isFirePressed(true) && (player.action == 0 || player.action == 3))
                {
                    if(kind == 11)
                        cMIDlet.game.initShopMenu(true);
                    else
                    if(kind == 13)
                        cMIDlet.game.initEquipMenu(true);
                    else
                        cMIDlet.game.openQuestList(kind);
                    GameCanvas.clearInputState(0);
                }
                if(GameCanvas.confirmMode)
                {
                    if(DialogueData.readyToHandIn(GameCanvas.selectedId, kind))
                    {
                        setAction(0, 1);
                        GameCanvas.startDialogue(GameCanvas.selectedId, 2);
                    }
                    GameCanvas.confirmMode = false;
                    GameCanvas.selectedId = -1;
                    return;
                }
            }
            break;

        // Action 4 is a scene of kind 10 that differs by chapter. In chapter 0 the camera follows
        // it until it reaches the player. In 107 it leaves the view. In 609, within 40 px, slot
        // index-1 appears at the view centre (88, 102).
        case 4:
            if(kind == 10)
            {
                confined = false;
                if(GameCanvas.chapterId == 0)
                {
                    panCameraTo(index);
                    if(isTouchingPlayer())
                    {
                        panCameraBack();
                        GameCanvas.inCutscene = false;
                        GameCanvas.startDialogue(19, 0);
                        return;
                    }
                    break;
                }
                if(GameCanvas.chapterId == 107)
                {
                    if(!isTouchingPlayer())
                        GameCanvas.showKeyHints(-1, -1);
                    if(!isOnScreen(this))
                    {
                        flags[3] = false;
                        player.setMirrored(true);
                        GameCanvas.startDialogue(43, 0);
                        return;
                    }
                    break;
                }
                if(GameCanvas.chapterId == 609 && isWithinX(10240))
                {
                    player.transferTo(0, 0);
                    setAction(0, 1);
                    GameCanvas.startDialogue(64, 0);
                    MapScroller.cells[index - 1].flags[3] = true;
                    MapScroller.cells[index - 1].posX = MapScroller.scrollX + 88 << 8;
                    MapScroller.cells[index - 1].posY = MapScroller.scrollY + 102 << 8;
                    return;
                }
                break;
            }
            // Kind 13 in action 4 also hides its name, and draw skips it entirely.
            if(kind == 13)
                label.nameTagKind = -1;
            break;
        }
    }

    /**
     * First boss. Marker 3 at -1 waits for the player within 80 px to start dialogue 27; at 0 the
     * fight opens with its special 7; it stays 1 during the fight. Its attack box hurts fully and
     * body contact by half. It fights like the ground enemy with reach 56 px and runs the special
     * 7, 8, 9 after more than 150 idle loops. A killing recoil leads to 10, and 11 walks off
     * before the kill counts, with no drops.
     */
    private void updateBoss58()
    {
        if(DialogueData.getStatus(10) == 2 && DialogueData.scriptMarkers[3] == -1)
        {
            if(isWithinX(20480) && isWithinY(0))
            {
                GameCanvas.startDialogue(27, 0);
                DialogueData.scriptMarkers[3]++;
                MapScroller.scrollTo(228, 488);
            }
            return;
        }
        if(DialogueData.scriptMarkers[3] == 0)
        {
            setAction(7, 1);
            DialogueData.scriptMarkers[3]++;
        }
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(player.overlapsActor(this))
        {
            if(isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
        } else
        if(isTouchingPlayer() && action < 10 && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer() && !handleIncomingHit() && GameCanvas.isActive)
            {
                if(animEnded)
                {
                    // Loops count toward the special even while the player is in reach, so the
                    // special still comes during a close fight.
                    if(idleCounter++ > 150)
                    {
                        idleCounter = 0;
                        counter = 0;
                        stuckTimer = 0;
                        setAction(7, 1);
                        return;
                    }
                    if(canAttackPlayer(56, 0))
                    {
                        counter++;
                        if(counter > 6)
                        {
                            if(RandomUtil.randomBelow(500) <= level * 5 + 100)
                                setAction(3, 1);
                            else
                                setAction(2, 1);
                            counter = 0;
                            return;
                        }
                        break;
                    }
                    if(isWithinX(25600) && isWithinY(0) && isTargetable(player) && !isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer() && !handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(idleCounter++ > 150)
                {
                    idleCounter = 0;
                    counter = 0;
                    stuckTimer = 0;
                    setAction(7, 1);
                    return;
                }
                if(canAttackPlayer(56, 0))
                {
                    setAction(0, 1);
                    return;
                }
                if(isWithinX(25600) && isWithinY(0) && isTargetable(player))
                {
                    if(!isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    break;
                }
                if(!isPathBlocked(flags[0]) && !waitDone() && !atLimit())
                    break;
                setMirrored(!flags[0]);
                setAction(0, 1);
                return;
            }
            break;

        case 2:
            if(!handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(animEnded)
                {
                    setAction(0, 1);
                    return;
                }
            }
            break;

        case 3:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 4:
            if(!handleIncomingHit() && animEnded)
            {
                if(hp <= 0)
                {
                    setAction(10, 1);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        // After a heavy hit, a roll of at most 60 out of 100 leads into the special; otherwise it
        // gets up (6).
        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(10, 1);
                    return;
                }
                if(RandomUtil.randomBelow(100) <= 60)
                {
                    setAction(7, 1);
                    return;
                }
                setAction(6, 1);
                return;
            }
            break;

        case 6:
        case 9:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 7:
            if(animEnded)
            {
                setAction(8, 1);
                return;
            }
            break;

        case 8:
            if(animEnded)
            {
                setAction(9, 1);
                return;
            }
            break;

        case 10:
            GameCanvas.clearInputState(3);
            // The first win hands control to the player and plays dialogue 28, moving marker 3 to
            // 2; after that the boss goes on to 11.
            if(DialogueData.scriptMarkers[3] == 1)
            {
                player.transferTo(0, 0);
                GameCanvas.startDialogue(28, 0);
                DialogueData.scriptMarkers[3]++;
                MapScroller.resetScroll();
                return;
            }
            setAction(11, 1);
            return;

        case 11:
            confined = false;
            GameCanvas.clearInputState(3);
            // The kill counts only after it leaves the widened view, and no items drop.
            if(!isNearScreen(this))
            {
                flags[3] = false;
                DialogueData.onEnemyDefeated(kind);
                DialogueData.gainLevelExp(level);
            }
            break;
        }
    }

    /**
     * Flying boss driven by marker 4: -1 walks the player in, 0 opens with a shot, 1 hands control
     * back after that shot, 2 waits for the player to stand, 3 fights, and 4 and 5 end it. In the
     * fight it rises (1), flies along its range dropping minions (10), descends (2), shoots (3)
     * and rests (0).
     */
    private void updateFlyingBoss()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(DialogueData.getStatus(43) == 2 && DialogueData.scriptMarkers[4] == -1)
        {
            if(isWithinX(20480) && isWithinY(0))
            {
                player.transferTo(0, 0);
                GameCanvas.startDialogue(31, 0);
                DialogueData.scriptMarkers[4]++;
                MapScroller.scrollTo(120, 560);
                return;
            }
            // Until the player is in range, the player is made to walk (action 3) with input
            // blocked.
            GameCanvas.inCutscene = true;
            if(player.flags[3] && player.action != 3)
                player.transferTo(0, 3);
            return;
        }
        // Marker 0 starts the opening shot and turns the player to face it; when that shot ends,
        // marker 1 turns the player back and plays their action 4.
        if(DialogueData.scriptMarkers[4] == 0)
        {
            setAction(3, 1);
            player.setMirrored(true);
            player.transferTo(0, 0);
            DialogueData.scriptMarkers[4]++;
            GameCanvas.clearInputState(3);
        } else
        if(DialogueData.scriptMarkers[4] == 2 && action != 7)
        {
            // Marker 2 keeps input blocked until the player is idle, then dialogue 32 starts the
            // fight.
            GameCanvas.clearInputState(3);
            if(player.action == 0)
            {
                GameCanvas.startDialogue(32, 0);
                DialogueData.scriptMarkers[4]++;
                GameCanvas.inCutscene = false;
            }
            return;
        }
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        // Body contact halves damage, except in the hazard actions 7 and 12 and the exit 15.
        if(action != 7 && action != 12 && action != 15 && isTouchingPlayer() && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        confined = false;
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer() && !handleIncomingHit() && GameCanvas.isActive)
            {
                // After more than 50 idle loops it lifts off and its minion count restarts.
                if(animEnded && idleCounter++ > 50)
                {
                    idleCounter = 0;
                    counter = 0;
                    stuckTimer = 0;
                    setAction(1, 1);
                    return;
                }
            }
            break;

        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer() && !handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                // It climbs until within 80 px of the view top, then flies across.
                if(posY >> 8 <= MapScroller.scrollY + 80)
                {
                    setAction(10, 1);
                    return;
                }
            }
            break;

        case 2:
            handleIncomingHit();
            if(hitBottom >= 3 && hitBottom <= 6)
            {
                setAction(3, 1);
                return;
            }
            break;

        case 3:
            if(animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 1].flags[3] = true;
                MapScroller.cells[index + 1].posX = posX;
                MapScroller.cells[index + 1].posY = posY;
                MapScroller.cells[index + 1].setMirrored(flags[0]);
                if(DialogueData.scriptMarkers[4] == 1)
                {
                    player.setMirrored(false);
                    player.transferTo(0, 4);
                    DialogueData.scriptMarkers[4]++;
                    return;
                }
            }
            break;

        case 4:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(13, 1);
                    GameCanvas.clearInputState(3);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(13, 1);
                    GameCanvas.clearInputState(3);
                    return;
                }
                setAction(6, 1);
                return;
            }
            break;

        case 6:
            if(animEnded)
            {
                if(RandomUtil.randomBelow(100) <= 60 && !MapScroller.cells[index + 1].flags[3])
                {
                    setAction(3, 1);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        // Actions 7 and 12 are moving hazards: they hurt on overlap and vanish off screen or on
        // meeting a wall.
        case 7:
        case 12:
            label.nameTagKind = -1;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            if(isOnScreen(this) && hitLeft != 3 && hitRight != 3)
                break;
            flags[3] = false;
            return;

        case 8:
        case 9:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(13, 1);
                    GameCanvas.clearInputState(3);
                    return;
                }
                // Flying hit recoil returns to the action stored in attackSteps[0] by
                // handleIncomingHit.
                setAction(attackSteps[0], 1);
                return;
            }
            break;

        case 10:
            handleIncomingHit();
            // drop minions while flying across
            if(flags[0])
            {
                // Moving with flags[0] set, it drops a minion every 68 px (17408) from slots
                // index+2 onward, at most four per pass, until it reaches limitRight; there it
                // turns and descends.
                if(stuckTimer < 4 && posX - counter >= 17408)
                {
                    counter = posX;
                    MapScroller.cells[index + 2 + stuckTimer].flags[3] = true;
                    MapScroller.cells[index + 2 + stuckTimer].posX = posX;
                    MapScroller.cells[index + 2 + stuckTimer].posY = posY;
                    stuckTimer++;
                }
                if(posX >= limitRight)
                {
                    posX = limitRight;
                    setMirrored(!flags[0]);
                    setAction(2, 1);
                    return;
                }
                break;
            }
            // On the other heading, once it is 272 px (69632) short of limitRight it turns back
            // and drops a minion at once.
            if(limitRight - posX >= 69632)
            {
                setMirrored(!flags[0]);
                setAction(10, 1);
                counter = posX;
                MapScroller.cells[index + 2 + stuckTimer].flags[3] = true;
                MapScroller.cells[index + 2 + stuckTimer].posX = posX;
                MapScroller.cells[index + 2 + stuckTimer].posY = posY;
                stuckTimer++;
                return;
            }
            break;

        case 11:
            handleIncomingHit();
            if(animEnded)
            {
                setAction(10, 1);
                return;
            }
            break;

        case 13:
            GameCanvas.clearInputState(3);
            if(hitBottom >= 3 && hitBottom <= 6)
            {
                setAction(14, 1);
                return;
            }
            break;

        case 14:
            // Death dialog steps: scriptMarkers[4] 3 shows the dialog, and 4 makes it walk away
            // (15).
            if(DialogueData.scriptMarkers[4] == 3)
            {
                GameCanvas.startDialogue(33, 0);
                DialogueData.scriptMarkers[4]++;
                return;
            }
            if(DialogueData.scriptMarkers[4] == 4)
            {
                setMirrored(false);
                setAction(15, 1);
                DialogueData.scriptMarkers[4]++;
                return;
            }
            break;

        case 15:
            GameCanvas.clearInputState(3);
            // As with the first boss, the kill counts only once it has left the widened view.
            if(!isNearScreen(this))
            {
                flags[3] = false;
                DialogueData.onEnemyDefeated(kind);
                DialogueData.gainLevelExp(level);
                MapScroller.resetScroll();
            }
            break;
        }
    }

    /**
     * Third boss. In 8 it waits for the player within 80 px, 10 plays its entrance and dialogue
     * 37, then it fights like the ground enemy with reach 60 px and runs the special 7 after more
     * than 100 idle loops. A killing recoil leads through 11 and 9 to dialogue 38, then 12 walks
     * away and counts the kill once off view.
     */
    private void updateBoss60()
    {
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(player.overlapsActor(this))
        {
            if(isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
        } else
        if(action < 8 && isTouchingPlayer() && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer() && !handleIncomingHit() && GameCanvas.isActive)
            {
                if(animEnded)
                {
                    if(idleCounter++ > 100)
                    {
                        idleCounter = 0;
                        counter = 0;
                        stuckTimer = 0;
                        setAction(7, 1);
                        return;
                    }
                    if(canAttackPlayer(60, 0))
                    {
                        counter++;
                        if(counter > 6)
                        {
                            if(RandomUtil.randomBelow(500) <= level * 5 + 100)
                                setAction(3, 1);
                            else
                                setAction(2, 1);
                            counter = 0;
                            return;
                        }
                        break;
                    }
                    if(isWithinX(30720) && isWithinY(0) && isTargetable(player) && !isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer() && !handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(idleCounter++ > 100)
                {
                    idleCounter = 0;
                    counter = 0;
                    stuckTimer = 0;
                    setAction(7, 1);
                    return;
                }
                if(canAttackPlayer(60, 0))
                {
                    setAction(0, 1);
                    return;
                }
                if(isWithinX(30720) && isWithinY(0) && isTargetable(player))
                {
                    if(!isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    break;
                }
                if(!isPathBlocked(flags[0]) && !waitDone() && !atLimit())
                    break;
                setMirrored(!flags[0]);
                setAction(0, 1);
                return;
            }
            break;

        case 2:
            if(!handleIncomingHit())
            {
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(animEnded)
                {
                    setAction(0, 1);
                    return;
                }
            }
            break;

        case 3:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 4:
            if(!handleIncomingHit() && animEnded)
            {
                if(hp <= 0)
                {
                    setAction(11, 1);
                    return;
                }
                // After a light hit a roll of at most 10 out of 100 triggers the special; after a
                // heavy one, at most 5.
                if(RandomUtil.randomBelow(100) <= 10)
                {
                    setAction(7, 1);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(11, 1);
                    return;
                }
                if(RandomUtil.randomBelow(100) <= 5)
                {
                    setAction(7, 1);
                    return;
                }
                setAction(6, 1);
                return;
            }
            break;

        case 6:
        case 7:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 8:
            if(isWithinX(20480) && isWithinY(0))
            {
                setAction(10, 1);
                GameCanvas.startDialogue(36, 0);
                MapScroller.scrollTo(100, 560);
                return;
            }
            break;

        case 9:
            GameCanvas.clearInputState(3);
            if(animEnded)
            {
                setAction(12, 1);
                GameCanvas.startDialogue(38, 0);
                return;
            }
            break;

        case 10:
            if(animEnded)
            {
                setAction(1, 1);
                GameCanvas.startDialogue(37, 0);
                return;
            }
            break;

        case 11:
            GameCanvas.clearInputState(3);
            if(animEnded)
            {
                setMirrored(false);
                setAction(9, 1);
                return;
            }
            break;

        case 12:
            confined = false;
            GameCanvas.clearInputState(3);
            if(!isNearScreen(this))
            {
                flags[3] = false;
                DialogueData.onEnemyDefeated(kind);
                DialogueData.gainLevelExp(level);
                MapScroller.resetScroll();
                GameCanvas.startDialogue(39, 0);
            }
            break;
        }
    }

    /**
     * Boss made of three actors in slots 25, 27 and 29, each with a shot in the next slot. Slot 29
     * leads: it triggers vanishing, reshuffling and volleys for all three, and only its hits go to
     * action 3, the one that checks for defeat. A hit on either of the other two knocks it out (4,
     * then 7) until the next reshuffle wakes it.
     */
    private void updateTrioBoss()
    {
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if((action == 0 || action == 5) && isTouchingPlayer() && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        confined = false;
        label.nameTagKind = kind;
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer())
            {
                handleIncomingHit();
                // Only the leader decides. After more than 100 idle loops all three vanish (1),
                // except a partner that is knocked out in 4 or 7. Otherwise, while no shot is
                // alive, it fires every 31 loops together with its partners.
                if(GameCanvas.isActive && animEnded && index == 29)
                {
                    if(idleCounter++ > 100)
                    {
                        idleCounter = 0;
                        counter = 0;
                        stuckTimer = 0;
                        setAction(1, 1);
                        if(MapScroller.cells[27].action != 7 && MapScroller.cells[27].action != 4)
                            MapScroller.cells[27].setAction(1, 1);
                        if(MapScroller.cells[25].action != 7 && MapScroller.cells[25].action != 4)
                        {
                            MapScroller.cells[25].setAction(1, 1);
                            return;
                        }
                        break;
                    }
                    if(!MapScroller.cells[28].flags[3] && !MapScroller.cells[26].flags[3] && !MapScroller.cells[30].flags[3] && counter++ > 30)
                    {
                        setAction(5, 1);
                        counter = 0;
                        if(MapScroller.cells[27].action != 7 && MapScroller.cells[27].action != 4)
                            MapScroller.cells[27].setAction(5, 1);
                        if(MapScroller.cells[25].action != 7 && MapScroller.cells[25].action != 4)
                        {
                            MapScroller.cells[25].setAction(5, 1);
                            return;
                        }
                    }
                }
            }
            break;

        case 1:
            if(animEnded)
            {
                if(index == 29)
                {
                    // The reshuffle wakes partners that were knocked out.
                    if(MapScroller.cells[27].action == 7)
                        MapScroller.cells[27].setAction(2, 1);
                    if(MapScroller.cells[25].action == 7)
                        MapScroller.cells[25].setAction(2, 1);
                }
                setAction(2, 1);
                return;
            }
            break;

        case 2:
            if(animEnded)
            {
                // shuffle the three positions
                if(index == 29)
                {
                    // Three fixed spots in pixels, (186, 239), (266, 159) and (344, 239), handed
                    // round in one of three rotations so each actor gets a different spot.
                    switch(RandomUtil.randomBelow(3))
                    {
                    case 0:
                        posX = 47616;
                        posY = 61184;
                        MapScroller.cells[27].posX = 68096;
                        MapScroller.cells[27].posY = 40704;
                        MapScroller.cells[25].posX = 88064;
                        MapScroller.cells[25].posY = 61184;
                        break;

                    case 1:
                        posX = 68096;
                        posY = 40704;
                        MapScroller.cells[27].posX = 88064;
                        MapScroller.cells[27].posY = 61184;
                        MapScroller.cells[25].posX = 47616;
                        MapScroller.cells[25].posY = 61184;
                        break;

                    case 2:
                        posX = 88064;
                        posY = 61184;
                        MapScroller.cells[27].posX = 47616;
                        MapScroller.cells[27].posY = 61184;
                        MapScroller.cells[25].posX = 68096;
                        MapScroller.cells[25].posY = 40704;
                        break;
                    }
                }
                setAction(0, 1);
                return;
            }
            break;

        case 3:
            idleCounter++;
            if(animEnded)
            {
                if(hp <= 0)
                {
                    MapScroller.cells[25].flags[3] = false;
                    MapScroller.cells[27].flags[3] = false;
                    setAction(12, 1);
                    GameCanvas.startDialogue(44, 0);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 4:
            if(animEnded)
            {
                setAction(7, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 1].flags[3] = true;
                MapScroller.cells[index + 1].posX = posX;
                MapScroller.cells[index + 1].posY = posY;
                MapScroller.cells[index + 1].setMirrored(flags[0]);
                // aim the shot at the player
                if(posX - player.posX > 0)
                    MapScroller.cells[index + 1].dashDirX = -1;
                else
                if(posX - player.posX == 0)
                    MapScroller.cells[index + 1].dashDirX = 0;
                else
                    MapScroller.cells[index + 1].dashDirX = 1;
                if(posY - player.posY < 0)
                    MapScroller.cells[index + 1].dashDirY = 1;
                else
                if(posY - player.posY == 0)
                    MapScroller.cells[index + 1].dashDirY = 0;
                else
                    MapScroller.cells[index + 1].dashDirY = -1;
                if(Math.abs(posY - player.posY >> 8) / 4 == 0)
                    MapScroller.cells[index + 1].dashSpeed = 4;
                else
                    MapScroller.cells[index + 1].dashSpeed = Math.abs(posX - player.posX >> 8) / (Math.abs(posY - player.posY >> 8) / 4);
                if(MapScroller.cells[index + 1].dashDirY == 0 && MapScroller.cells[index + 1].dashSpeed == 0)
                {
                    MapScroller.cells[index + 1].dashSpeed = 4;
                    return;
                }
            }
            break;

        case 6:
            label.nameTagKind = -1;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            // A shot moves itself by its dash values each tick and ends once outside the widened
            // view.
            posX += dashSpeed * dashDirX << 8;
            posY += 4 * dashDirY << 8;
            if(!isNearScreen(this))
            {
                flags[3] = false;
                return;
            }
            break;

        // 7 is the knocked-out state and does nothing until the leader resets it.
        case 7:
            label.nameTagKind = -1;
            return;

        case 8:
            GameCanvas.clearInputState(3);
            return;

        // The revealing actor shows the three fighters, hides itself and fixes the scroll.
        case 9:
            if(animEnded)
            {
                MapScroller.cells[29].flags[3] = true;
                MapScroller.cells[27].flags[3] = true;
                MapScroller.cells[25].flags[3] = true;
                flags[3] = false;
                MapScroller.scrollTo(80, 480);
                return;
            }
            break;

        // It waits until quest 24 reaches status 2, then plays the intro (11), which turns the
        // player and slot index+7 and starts dialogue 42.
        case 10:
            label.nameTagKind = -1;
            if(DialogueData.getStatus(24) == 2)
            {
                setAction(11, 1);
                return;
            }
            break;

        case 11:
            label.nameTagKind = -1;
            GameCanvas.clearInputState(3);
            if(animEnded)
            {
                setAction(8, 1);
                player.setMirrored(true);
                MapScroller.cells[index + 7].setMirrored(true);
                GameCanvas.startDialogue(42, 0);
                return;
            }
            break;

        case 12:
            label.nameTagKind = -1;
            GameCanvas.clearInputState(3);
            if(animEnded)
            {
                DialogueData.onEnemyDefeated(kind);
                DialogueData.gainLevelExp(level);
                MapScroller.resetScroll();
                flags[3] = false;
            }
            break;
        }
    }

    /**
     * Boss script. scriptMarkers[9] -1 walks the player in, 0 starts the intro within 100 px, and 1
     * plays the second line within 70 px (17920). From 2 on the fight runs. Its three attacks use
     * slots index+1..index+3.
     */
    private void updateBoss65()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(DialogueData.scriptMarkers[9] == -1)
        {
            GameCanvas.clearInputState(5);
            GameCanvas.inCutscene = true;
            player.transferTo(0, 3);
            DialogueData.scriptMarkers[9]++;
            return;
        }
        if(DialogueData.scriptMarkers[9] == 0)
        {
            GameCanvas.clearInputState(5);
            if(isWithinX(25600))
            {
                player.transferTo(0, 0);
                confined = false;
                setAction(1, 1);
                GameCanvas.startDialogue(56, 0);
                MapScroller.scrollTo(80, 490);
                GameCanvas.inCutscene = false;
                DialogueData.scriptMarkers[9]++;
            }
            return;
        }
        if(DialogueData.scriptMarkers[9] == 1)
        {
            GameCanvas.clearInputState(5);
            if(isWithinX(17920))
            {
                GameCanvas.startDialogue(57, 0);
                DialogueData.scriptMarkers[9]++;
            }
            return;
        }
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        // Body contact halves damage until the defeat actions, 6 and up.
        if(action < 6 && isTouchingPlayer() && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        switch(action)
        {
        case 0:
            // Attacks are picked only while none of the three attack slots is present. After more
            // than 80 loops a roll below 30 picks 3, below 60 picks 4, and otherwise 5.
            if(!GameCanvas.inCutscene && !MapScroller.cells[index + 1].flags[3] && !MapScroller.cells[index + 2].flags[3] && !MapScroller.cells[index + 3].flags[3] && isNearPlayer())
            {
                handleIncomingHit();
                if(GameCanvas.isActive)
                {
                    if(idleCounter++ > 80)
                    {
                        idleCounter = 0;
                        counter = 0;
                        stuckTimer = 0;
                        int pick;
                        if((pick = RandomUtil.randomBelow(100)) < 30)
                        {
                            setAction(3, 1);
                            return;
                        }
                        if(pick < 60)
                        {
                            setAction(4, 1);
                            return;
                        } else
                        {
                            setAction(5, 1);
                            return;
                        }
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        case 1:
            confined = false;
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer())
            {
                handleIncomingHit();
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(idleCounter++ > 100)
                {
                    idleCounter = 0;
                    counter = 0;
                    stuckTimer = 0;
                    int pick;
                    if((pick = RandomUtil.randomBelow(100)) < 30)
                    {
                        setAction(3, 1);
                        return;
                    }
                    if(pick < 60)
                    {
                        setAction(4, 1);
                        return;
                    } else
                    {
                        setAction(5, 1);
                        return;
                    }
                }
            }
            // The patrol turns at walls, scroll edges, the end of its leg or a range limit,
            // without testing the floor.
            if(!blockedAhead(flags[0]) && !reachedEdge(posX >> 8, flags[0]) && !waitDone() && !atLimit())
                break;
            setMirrored(!flags[0]);
            setAction(0, 1);
            return;

        // Action 3 plants slot index+3 under the player in action 11. That actor shakes the screen
        // on entering 12 and then repeats at the player's current x, hiding itself after six
        // rounds.
        case 3:
            if(animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 3].flags[3] = true;
                MapScroller.cells[index + 3].posX = player.posX;
                MapScroller.cells[index + 3].setAction(11, 1);
                return;
            }
            break;

        // Action 4 sends slot index+1, mirrored, across the view from 60 px left of it (13); it
        // hides once past the right edge.
        case 4:
            if(animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 1].flags[3] = true;
                MapScroller.cells[index + 1].posX = MapScroller.scrollX - 60 << 8;
                MapScroller.cells[index + 1].setMirrored(true);
                MapScroller.cells[index + 1].setAction(13, 1);
                return;
            }
            break;

        // Action 5 puts slot index+2 at the player (14, then 15). If it catches the player it
        // hides them for about 50 ticks, then shows them again with a hit.
        case 5:
            if(animEnded)
            {
                setAction(0, 1);
                MapScroller.cells[index + 2].flags[3] = true;
                MapScroller.cells[index + 2].posX = player.posX;
                MapScroller.cells[index + 2].setAction(14, 1);
                return;
            }
            break;

        // A killing hit makes it fall (7) turned toward the player and widens the scroll.
        case 6:
            idleCounter++;
            if(animEnded)
            {
                if(hp <= 0)
                {
                    setAction(7, 1);
                    if(!isFacing(player))
                        setMirrored(!flags[0]);
                    MapScroller.scrollTo(0, 490);
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 7:
            GameCanvas.clearInputState(5);
            // It lands only below 272 px on solid or slope tiles, then the final scene (8) begins.
            if(posY >= 69632 && hitBottom >= 3 && hitBottom <= 6)
            {
                setAction(8, 1);
                counter = 0;
                return;
            }
            break;

        // The final scene walks the player toward it, dropping a player who hangs from a ledge the
        // same way update does. Once the two are level, dialogue 58 or 60 follows depending on
        // item 32.
        case 8:
            GameCanvas.clearInputState(5);
            if(counter == 0)
            {
                GameCanvas.clearInputState(3);
                GameCanvas.inCutscene = true;
                if(posX - player.posX > 0)
                    player.setMirrored(false);
                else
                    player.setMirrored(true);
                player.transferTo(0, 3);
                counter = 1;
            }
            if(GameCanvas.activeIndex == 0 && player.action == 15)
            {
                player.posY -= bodyHeight << 8;
                player.posX += (flags[0] ? 12 : -12) << 8;
                player.setAction(17, 1);
                GameCanvas.showKeyHints(-1, -1);
            }
            if(animEnded && isWithinY(0))
            {
                if(posX - player.posX > 0)
                    player.setMirrored(false);
                else
                    player.setMirrored(true);
                if(!DialogueData.hasItem(32))
                {
                    GameCanvas.startDialogue(58, 0);
                    setAction(10, 1);
                } else
                {
                    GameCanvas.startDialogue(60, 0);
                    setAction(9, 1);
                }
                GameCanvas.inCutscene = false;
                return;
            }
            break;

        case 9:
            GameCanvas.clearInputState(5);
            if(animEnded)
            {
                setAction(18, 1);
                GameCanvas.startDialogue(61, 0);
                counter = 0;
                return;
            }
            break;

        case 10:
            GameCanvas.clearInputState(3);
            if(animEnded)
            {
                DialogueData.onEnemyDefeated(kind);
                DialogueData.gainLevelExp(level);
                flags[3] = false;
                GameCanvas.startDialogue(59, 0);
                return;
            }
            break;

        case 11:
            label.nameTagKind = -1;
            if(animEnded)
            {
                setAction(12, 1);
                MapScroller.shake(3);
                return;
            }
            break;

        case 12:
            label.nameTagKind = -1;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            if(animEnded)
            {
                counter++;
                if(counter > 5)
                {
                    counter = 0;
                    flags[3] = false;
                    return;
                }
                setAction(11, 1);
                posX = player.posX;
                return;
            }
            break;

        case 13:
            label.nameTagKind = -1;
            confined = false;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            if((posX >> 8) + bounds[0] > MapScroller.scrollX + 176)
            {
                flags[3] = false;
                return;
            }
            break;

        case 14:
            label.nameTagKind = -1;
            if(animEnded)
            {
                setAction(15, 1);
                return;
            }
            break;

        case 15:
            label.nameTagKind = -1;
            if(player.overlapsActor(this) && isTargetable(player))
            {
                player.flags[3] = false;
                setAction(16, 1);
                return;
            }
            if(animEnded)
            {
                setAction(17, 1);
                return;
            }
            break;

        case 16:
            label.nameTagKind = -1;
            if(counter++ > 50)
            {
                counter = 0;
                player.flags[3] = true;
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
                setAction(17, 1);
                return;
            }
            break;

        case 17:
            label.nameTagKind = -1;
            if(animEnded)
                flags[3] = false;
            break;

        // 18 walks the player in again and starts dialogue 62 once within 20 px (5120).
        case 18:
            label.nameTagKind = -1;
            if(counter == 0)
            {
                GameCanvas.clearInputState(3);
                GameCanvas.inCutscene = true;
                player.transferTo(0, 3);
                counter = 1;
                return;
            }
            if(counter == 1 && isWithinX(5120))
            {
                player.transferTo(0, 0);
                GameCanvas.startDialogue(62, 0);
                GameCanvas.inCutscene = false;
                counter = 2;
                return;
            }
            break;
        }
    }

    /**
     * Second boss script. scriptMarkers[10] -1 walks the player in, and 0 starts the intro within 80
     * px. Attack 7 drops falling objects and attack 9 sends a flyer from slot index+9.
     */
    private void updateBoss66()
    {
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(DialogueData.scriptMarkers[10] == -1)
        {
            GameCanvas.clearInputState(5);
            GameCanvas.inCutscene = true;
            player.transferTo(0, 3);
            DialogueData.scriptMarkers[10]++;
            return;
        }
        if(DialogueData.scriptMarkers[10] == 0)
        {
            GameCanvas.clearInputState(5);
            if(isWithinX(20480))
            {
                player.transferTo(0, 0);
                GameCanvas.startDialogue(63, 0);
                MapScroller.scrollTo(0, 620);
                GameCanvas.inCutscene = false;
                DialogueData.scriptMarkers[10]++;
            }
            return;
        }
        if(DialogueData.swordRainActive && isOnScreen(this) && hp > 0)
        {
            for(int i = 0; i < DialogueData.strikeTargetX.length; i++)
                if(DialogueData.strikeTargetX[i] == 0)
                {
                    DialogueData.strikeTargetX[i] = posX;
                    break;
                }

        }
        // In every action while alive, its attack box hurts fully and body contact by half.
        if(player.overlapsActor(this))
        {
            if(isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
        } else
        if(isTouchingPlayer() && hp > 0 && isTargetable(player))
            player.takeHit(DialogueData.getEnemyDamage(level) / 2, player.posX < posX, false);
        switch(action)
        {
        case 0:
            if(!GameCanvas.inCutscene && isNearPlayer())
            {
                handleIncomingHit();
                if(GameCanvas.isActive)
                {
                    // After more than 80 idle loops (60 while patrolling) a coin flip picks the
                    // falling objects (7) or the flyer (9). Otherwise it fights like the ground
                    // enemy with reach 64 px and turns toward a player within 128 px without
                    // changing action.
                    if(idleCounter++ > 80)
                    {
                        idleCounter = 0;
                        counter = 0;
                        stuckTimer = 0;
                        if(RandomUtil.randomBelow(2) == 1)
                        {
                            setAction(7, 1);
                            return;
                        }
                        setAction(9, 1);
                        return;
                    }
                    if(canAttackPlayer(64, 0))
                    {
                        counter++;
                        if(counter > 6)
                        {
                            if(RandomUtil.randomBelow(500) <= level * 5 + 100)
                                setAction(3, 1);
                            else
                                setAction(2, 1);
                            counter = 0;
                            return;
                        }
                        break;
                    }
                    if(isWithinX(128 << 8) && isWithinY(0) && isTargetable(player) && !isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        return;
                    }
                    stuckTimer++;
                    if(stuckTimer > 6)
                    {
                        setAction(1, 1);
                        stuckTimer = 0;
                        resetWait();
                        return;
                    }
                }
            }
            break;

        case 1:
            if(GameCanvas.inCutscene)
            {
                setAction(0, 1);
                return;
            }
            if(isNearPlayer())
            {
                handleIncomingHit();
                if(!GameCanvas.isActive)
                {
                    setAction(0, 1);
                    return;
                }
                if(idleCounter++ > 60)
                {
                    idleCounter = 0;
                    counter = 0;
                    stuckTimer = 0;
                    if(RandomUtil.randomBelow(2) == 1)
                    {
                        setAction(7, 1);
                        return;
                    }
                    setAction(9, 1);
                    return;
                }
                if(canAttackPlayer(64, 0))
                {
                    setAction(0, 1);
                    return;
                }
                if(isWithinX(128 << 8) && isWithinY(0) && isTargetable(player))
                {
                    if(!isFacing(player))
                    {
                        setMirrored(!flags[0]);
                        setAction(0, 1);
                        return;
                    }
                    break;
                }
                if(!isPathBlocked(flags[0]) && !waitDone() && !atLimit())
                    break;
                setMirrored(!flags[0]);
                setAction(0, 1);
                return;
            }
            break;

        case 2:
            handleIncomingHit();
            if(!GameCanvas.isActive)
            {
                setAction(0, 1);
                return;
            }
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 3:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 4:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    DialogueData.onEnemyDefeated(kind);
                    DialogueData.gainLevelExp(level);
                    // Defeat branches on item 32: without it action 12 plays, with it action 11
                    // calls in the actor in slot index-1.
                    if(!DialogueData.hasItem(32))
                        setAction(12, 1);
                    else
                        setAction(11, 1);
                    // unlockTitle(2) is reached only when deathCount is 0, which player death
                    // increments. This means no death so far.
                    if(DialogueData.deathCount == 0)
                        DialogueData.unlockTitle(2);
                    counter = 0;
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 5:
            if(animEnded)
            {
                if(hp <= 0)
                {
                    DialogueData.onEnemyDefeated(kind);
                    DialogueData.gainLevelExp(level);
                    if(!DialogueData.hasItem(32))
                        setAction(12, 1);
                    else
                        setAction(11, 1);
                    if(DialogueData.deathCount == 0)
                        DialogueData.unlockTitle(2);
                    counter = 0;
                    return;
                }
                setAction(0, 1);
                return;
            }
            break;

        case 6:
            if(animEnded)
            {
                setAction(0, 1);
                return;
            }
            break;

        case 7:
            // drop falling objects one after another
            counter++;
            // Eight objects come from slots index+1 to index+8 at counters 1, 11 and so on up to
            // 71. Each starts at the view top at a random multiple of 32 px from its left edge.
            // The drop at 71 also ends the attack on the same tick.
            if(counter == 71)
            {
                MapScroller.cells[index + 1].flags[3] = true;
                MapScroller.cells[index + 1].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 1].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 1].setMirrored(flags[0]);
            } else
            if(counter == 61)
            {
                MapScroller.cells[index + 2].flags[3] = true;
                MapScroller.cells[index + 2].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 2].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 2].setMirrored(flags[0]);
            }
            if(counter == 51)
            {
                MapScroller.cells[index + 8].flags[3] = true;
                MapScroller.cells[index + 8].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 8].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 8].setMirrored(flags[0]);
            } else
            if(counter == 41)
            {
                MapScroller.cells[index + 7].flags[3] = true;
                MapScroller.cells[index + 7].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 7].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 7].setMirrored(flags[0]);
            } else
            if(counter == 1)
            {
                MapScroller.cells[index + 3].flags[3] = true;
                MapScroller.cells[index + 3].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 3].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 3].setMirrored(flags[0]);
            } else
            if(counter == 11)
            {
                MapScroller.cells[index + 4].flags[3] = true;
                MapScroller.cells[index + 4].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 4].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 4].setMirrored(flags[0]);
            } else
            if(counter == 21)
            {
                MapScroller.cells[index + 5].flags[3] = true;
                MapScroller.cells[index + 5].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 5].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 5].setMirrored(flags[0]);
            } else
            if(counter == 31)
            {
                MapScroller.cells[index + 6].flags[3] = true;
                MapScroller.cells[index + 6].posX = MapScroller.scrollX + (RandomUtil.randomBelow(5) << 5) << 8;
                MapScroller.cells[index + 6].posY = MapScroller.scrollY << 8;
                MapScroller.cells[index + 6].setMirrored(flags[0]);
            }
            if(counter > 70)
            {
                setAction(0, 1);
                counter = 0;
                return;
            }
            break;

        case 8:
            label.nameTagKind = -1;
            confined = false;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            // A falling object ends once its top passes the view bottom.
            if((posY >> 8) + bounds[1] > MapScroller.scrollY + 204)
            {
                flags[3] = false;
                return;
            }
            break;

        case 9:
            // The flyer in slot index+9 enters just outside the right edge when flags[0] is clear,
            // else just outside the left, 20 to 80 px above the boss. The attack ends when the
            // flyer hides.
            if(counter == 0)
            {
                if(!flags[0])
                    MapScroller.cells[index + 9].posX = MapScroller.scrollX + 176 - bounds[0] << 8;
                else
                    MapScroller.cells[index + 9].posX = MapScroller.scrollX - bounds[2] << 8;
                MapScroller.cells[index + 9].posY = posY - ((RandomUtil.randomBelow(4) + 1) * 20 << 8);
                MapScroller.cells[index + 9].setMirrored(flags[0]);
                MapScroller.cells[index + 9].flags[3] = true;
            }
            counter++;
            if(!MapScroller.cells[index + 9].flags[3])
            {
                counter = 0;
                setAction(0, 1);
                return;
            }
            break;

        case 10:
            label.nameTagKind = -1;
            confined = false;
            if(player.overlapsActor(this) && isTargetable(player))
                player.takeHit(DialogueData.getEnemyDamage(level), player.posX < posX, false);
            // After leaving the view the flyer re-enters at a new height on the side the boss's
            // facing picks, up to five times, then hides.
            if((posX >> 8) + bounds[0] <= MapScroller.scrollX + 176 && (posX >> 8) + bounds[2] >= MapScroller.scrollX)
                break;
            counter++;
            if(counter > 5)
            {
                counter = 0;
                flags[3] = false;
                return;
            }
            setAction(10, 1);
            posY = MapScroller.cells[index - 9].posY - ((RandomUtil.randomBelow(4) + 1) * 20 << 8);
            if(!MapScroller.cells[index - 9].flags[0])
            {
                posX = MapScroller.scrollX + 176 - bounds[0] << 8;
                return;
            }
            posX = MapScroller.scrollX - bounds[2] << 8;
            break;

        case 11:
            if(counter == 0)
            {
                // 11 calls slot index-1 in at the right edge once.
                MapScroller.cells[index - 1].flags[3] = true;
                MapScroller.cells[index - 1].posX = MapScroller.scrollX + 176 << 8;
                MapScroller.cells[index - 1].setMirrored(false);
                counter = 1;
                return;
            }
            break;

        case 12:
            if(animEnded)
            {
                player.transferTo(0, 0);
                setAction(13, 1);
                GameCanvas.startDialogue(67, 0);
                MapScroller.scrollTo(-1, -1);
                return;
            }
            break;

        case 13:
            GameCanvas.clearInputState(5);
            // The closing scene is timed by counter. At 12 slot index-2 appears at the view
            // centre; at 40 the player is made to walk; at 46 the player is released from
            // confinement and dialogue 69 starts. While the player is off screen, slot index-2 is
            // set to action 2 and dialogue 70 starts.
            if(counter == 12)
            {
                MapScroller.cells[index - 2].flags[3] = true;
                MapScroller.cells[index - 2].posX = MapScroller.scrollX + 88 << 8;
                MapScroller.cells[index - 2].posY = MapScroller.scrollY + 102 << 8;
            } else
            if(counter == 40)
            {
                GameCanvas.inCutscene = true;
                player.setMirrored(false);
                player.transferTo(0, 3);
            } else
            if(counter == 46)
            {
                player.confined = false;
                GameCanvas.startDialogue(69, 0);
            }
            if(!isOnScreen(player))
            {
                MapScroller.cells[index - 2].setAction(2, 1);
                GameCanvas.startDialogue(70, 0);
            }
            counter++;
            return;
        }
    }

    /**
     * Handles being hit by a nearby attacker. Returns false with no target or while cooldown runs,
     * but still sets exitRequested. Kinds 0..3 do full damage with a cooldown of 3, and heavy
     * attacks (2, 5, 8, 11) set heavyHit for the heavy recoil. The helper does damage with a cooldown
     * of 8 in action 1, half damage in action 3 (and the strike explodes), and heavy recoil in 13.
     */
    private boolean handleIncomingHit()
    {
        Actor target;
        // A null result means no attacker is near this actor.
        if((target = MapScroller.findNearbyCell(this)) == null)
            return false;
        // exitRequested is raised before the cooldown check, so it is set whenever an attacker is
        // near.
        GameCanvas.exitRequested = true;
        if(cooldown != 0)
            return false;
        int heavyHit = 0;
        switch(target.kind)
        {
        case 0:
        case 1:
        case 2:
        case 3:
            cooldown = 3;
            // Damage is attack power less this actor's defense for its level. The number is placed
            // 20 px to one side of the actor, the side chosen by the attacker's facing.
            applyDamage(DialogueData.getAttackPower() - DialogueData.getEnemyDefense(level));
            label.setOffset((posX >> 8) + (target.flags[0] ? 20 : -20), (posY >> 8) + bounds[1] / 2, !target.flags[0]);
            switch(target.action)
            {
            case 2:
            case 5:
            case 8:
            case 11:
                heavyHit = 1;
                break;
            }
            break;

        case 4:
            label.setOffset((posX >> 8) + (target.flags[0] ? 20 : -20), (posY >> 8) + bounds[1] / 2, !target.flags[0]);
            switch(target.action)
            {
            case 1:
                cooldown = 8;
                applyDamage(DialogueData.getAttackPower() - DialogueData.getEnemyDefense(level));
                break;

            case 3:
                applyDamage(DialogueData.getAttackPower() / 2 - DialogueData.getEnemyDefense(level));
                target.setAction(4, 1);
                break;

            case 13:
                heavyHit = 1;
                break;
            }
            break;
        }
        // Recoil by kind: most enemies use 4, or 5 after a heavy hit. Kind 59 does so only in
        // action 0; while flying (1, 2) or crossing (10, 11) it stores the action in
        // attackSteps[0] and uses 8 or 9. The trio leader goes to 3 and its partners to 4, and
        // kind 65 always to 6.
        switch(kind)
        {
        case 7:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 60:
        case 62:
        case 63:
        case 64:
        case 66:
            if(heavyHit != 0)
                setAction(5, 1);
            else
                setAction(4, 1);
            break;

        case 59:
            if(action == 0)
            {
                if(heavyHit != 0)
                    setAction(5, 1);
                else
                    setAction(4, 1);
            } else
            if(action < 3)
            {
                attackSteps[0] = action;
                setAction(8, 1);
            } else
            if(action == 10 || action == 11)
            {
                attackSteps[0] = action;
                setAction(9, 1);
            }
            break;

        case 61:
            if(index == 29)
                setAction(3, 1);
            else
                setAction(4, 1);
            break;

        case 65:
            setAction(6, 1);
            break;
        }
        // True whenever an attacker was found and the cooldown was clear, even if that attack
        // dealt no damage.
        return true;
    }

    /**
     * Kind 12 cannot be damaged. A hit larger than getAttack shows the number in red.
     */
    private void applyDamage(int amount)
    {
        if(kind == 12)
            return;
        hp -= amount;
        label.showDamage(posX >> 8, (posY >> 8) + bounds[1], amount, amount > DialogueData.getAttack());
    }

    private int[] getBounds()
    {
        if(bounds == null)
            computeBounds();
        return bounds;
    }

    /**
     * Body boxes overlap with inclusive edges: vertically the spans must meet, and horizontally
     * the player must reach this actor's near edge from the player's side. An absent actor never
     * touches.
     */
    private boolean isTouchingPlayer()
    {
        if(!flags[3])
            return false;
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        if(posY + (bounds[1] << 8) > player.posY + (player.bounds[3] << 8))
            return false;
        if(posY + (bounds[3] << 8) < player.posY + (player.bounds[1] << 8))
            return false;
        if(posX > player.posX)
        {
            // With this actor to the right, touching means the player's anchor is at or past this
            // actor's left edge less the player's right extent. An actor at 100 px with bounds[0]
            // -8 and a player right extent of 6 gives an edge of 86 px.
            int edge = posX + (bounds[0] - player.getBounds()[2] << 8);
            if(player.posX >= edge)
                return true;
        } else
        {
            int edge = posX + (bounds[2] - player.getBounds()[0] << 8);
            if(player.posX <= edge)
                return true;
        }
        return false;
    }

    /**
     * True when other's attack box for its current frame overlaps this actor's body box, measured
     * from this actor in pixels. A frame whose attack box has equal left and right edges,
     * including an all-zero box, never hits.
     */
    final boolean overlapsActor(Actor other)
    {
        byte[] pal = other.sheet.palette;
        for(int i = 0; i < 4; i++)
            other.collisionBox[i] = 0;

        // attack box of the other actor's current frame
        if(other.frameIndex != -1 && pal != null)
        {
            if(other.flags[0])
            {
                other.collisionBox[0] = -pal[(other.frameIndex << 3) + 4 + 2];
                other.collisionBox[2] = -pal[(other.frameIndex << 3) + 4];
            } else
            {
                other.collisionBox[0] = pal[(other.frameIndex << 3) + 4];
                other.collisionBox[2] = pal[(other.frameIndex << 3) + 4 + 2];
            }
            other.collisionBox[1] = pal[(other.frameIndex << 3) + 4 + 1];
            other.collisionBox[3] = pal[(other.frameIndex << 3) + 4 + 3];
        }

        int[] attackBox = other.collisionBox;
        if(attackBox[0] != attackBox[2])
        {
            int[] myBounds = getBounds();
            int dx = other.posX - posX >> 8;
            int dy = other.posY - posY >> 8;
            if(dx + attackBox[0] > myBounds[2] || dy + attackBox[1] > myBounds[3])
                return false;
            if(dx + attackBox[2] >= myBounds[0] && dy + attackBox[3] >= myBounds[1])
                return true;
        }
        return false;
    }

    /**
     * Hurts the controlled actor: at least 1 after defense, taken from currentHp. It then returns
     * control to the player in recoil 9 or 11 by facing. This gives 20 updates of invulnerability
     * through invincibleTimer. With damage 0 or less, only the knockback and invulnerability apply.
     */
    private void takeHit(int damage, boolean hitFromRight, boolean z1)
    {
        if(GameCanvas.invincibleTimer > 0)
            return;
        if(damage > 0)
        {
            int dealt;
            if((dealt = damage - DialogueData.getEffectiveDefense()) <= 0)
                dealt = 1;
            label.showDamage(posX >> 8, (posY >> 8) + bounds[1] - bounds[3], dealt, false);
            DialogueData.currentHp -= dealt;
        }
        // The recoil is 9 when the side of the hit and flags[0] differ (hit from the right with
        // flags[0] clear, or from the left with it set), and 11 otherwise. Control always goes to
        // slot 0.
        if(hitFromRight)
        {
            if(!flags[0])
                transferTo(0, 9);
            else
                transferTo(0, 11);
        } else
        if(flags[0])
            transferTo(0, 9);
        else
            transferTo(0, 11);
        GameCanvas.invincibleTimer = 20;
    }

    /**
     * Adds one of item itemId with a chance in percent (always while drops are guaranteed).
     */
    private static void maybeDropItem(int chance, int itemId)
    {
        if(RandomUtil.randomBelow(100) < chance || DialogueData.flagS)
            DialogueData.addItem(itemId, 1);
    }

    /**
     * True outside the open range between the limits; both limits zero means no range, so it is
     * false.
     */
    private boolean isOutsideX()
    {
        if(limitLeft == 0 && limitRight == 0)
            return false;
        if(posX > limitLeft && posX < limitRight)
            return false;
        return true;
    }

    /**
     * The same test on posY, using limitLeft and limitRight as top and bottom for a vertically
     * moving platform.
     */
    private boolean isOutsideY()
    {
        if(limitLeft == 0 && limitRight == 0)
            return false;
        if(posY > limitLeft && posY < limitRight)
            return false;
        return true;
    }

    /**
     * Platform contact. It registers the player as standing (messageShown) when their feet are
     * within its box, allowing 12 px (3072) each side. It lands a falling player, or catches one
     * at the side as a ledge. messageShown drives carrying in move and isCarriedByPlatform.
     */
    private boolean updatePlatformContact()
    {
        if(!flags[3])
            return false;
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        // Overlap test that widens the player's anchor by 12 px on each side.
        if(posY + (bounds[1] << 8) <= player.posY + (player.bounds[3] << 8) && posY + (bounds[3] << 8) >= player.posY + (player.bounds[1] << 8) && posX + (bounds[0] << 8) <= player.posX + 3072 && posX + (bounds[2] << 8) >= player.posX - 3072)
        {
            // While already carrying the player, nothing changes as long as the overlap lasts.
            if(messageShown)
                return false;
            // When the platform's bottom is at or below the player's anchor, a falling player is
            // set on the platform's anchor and lands (8), while an idle or walking one simply
            // rides.
            if(posY + (bounds[3] << 8) >= player.posY)
            {
                if(player.action == 6)
                {
                    player.posY = posY;
                    messageShown = true;
                    player.setAction(8, 1);
                } else
                if(player.action == 3 || player.action == 0)
                    messageShown = true;
                return true;
            }
            // Otherwise, with the player's anchor within the platform's width, a falling player
            // catches it as a ledge (15).
            if(posY + (bounds[1] << 8) <= player.posY + (player.bounds[3] << 8) && posY + (bounds[3] << 8) >= player.posY + (player.bounds[1] << 8) && posX + (bounds[0] << 8) <= player.posX && posX + (bounds[2] << 8) >= player.posX)
            {
                if(player.action == 6)
                {
                    player.posY = posY;
                    player.setAction(15, 1);
                    GameCanvas.showKeyHints(13, -1);
                    messageShown = true;
                }
                return true;
            }
            // Without contact the carrying flag clears.
            messageShown = false;
            return false;
        } else
        {
            messageShown = false;
            return false;
        }
    }

    /**
     * True when any present platform reports the player on it; the player's ground test uses this
     * to avoid starting a fall.
     */
    private static boolean isCarriedByPlatform()
    {
        for(int i = MapScroller.cellCount - 1; i >= 0; i--)
        {
            Actor a;
            if((a = MapScroller.cells[i]) != null && a.flags[3] && a.kind == 67 && a.messageShown)
                return true;
        }

        return false;
    }
}
