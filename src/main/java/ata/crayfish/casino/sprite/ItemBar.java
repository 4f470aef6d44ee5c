/*
 * Draws a row of item slots centred in a 320-wide group, with a column of lights on each side, and
 * animates collected items into and out of those slots. The items list holds each slot's status.
 * setItemAtIndex and setProgress change a slot at once, while animateItemToIndex flies the slot's
 * own tile in from a point and moveItemCopyToLocation sends a second tile for that slot outward.
 * Every position is worked out from the bar's x, so the constructor must size and place the bar
 * before setupLights and setupItems run.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.casino.tween.TweenUtils;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.List;

public class ItemBar extends Group{
    /**
     * Slot status codes; getImageForStatus maps each one to a texture and treats any other value
     * as blank.
     */
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_FILLED = 1;
    public static final int STATUS_GLOWING = 2;

    int itemId = 1;
    List<LightSprite> leftLights = new ArrayList<>();
    List<LightSprite> rightLights = new ArrayList<>();
    /**
     * itemSprites holds the tile resting in each slot; itemSpritesCopies holds a second tile per
     * slot that flies out, so the slot itself stays filled meanwhile.
     */
    List<Tile> itemSprites = new ArrayList<>();
    List<Tile> itemSpritesCopies = new ArrayList<>();
    List<SpriteActor> spaces = new ArrayList<>();
    /**
     * One status per slot, numItems long after setupItems; the animation methods write it before
     * their tweens finish.
     */
    List<Integer> items = new ArrayList<>();

    final int LIGHT_SIZE = 12;
    final int LIGHT_OFFSET = 4;
    final int LIGHT_SPACING = 6;
    final int ITEM_OFFSET = 10;
    final int ITEM_SPACING = 5;
    final int ITEM_SIZE = 16;

    int numItems;
    int numCollected, numTotalCollected;

    CrayfishGame game;
    SpriteActor collectionBar;
    public ItemBar(CrayfishGame game, int numItems, int itemId){
        this.numItems = numItems;
        this.game = game;
        this.itemId = itemId;
        collectionBar = new SpriteActor(game.getTexture("item_collection/item_bar_large"));
        // Each slot takes ITEM_SIZE plus ITEM_SPACING, plus ITEM_OFFSET once, so 5 items give
        // 5*21+10 = 115.
        collectionBar.setSize(numItems * (ITEM_SIZE + ITEM_SPACING) + ITEM_OFFSET,collectionBar.getHeight());
        // getWidth is fixed at 320, so a 115-wide bar sits at x = 160-57.5 = 102.5.
        collectionBar.setPosition(getWidth()/2 - collectionBar.getWidth()/2, 0);


        addActor(collectionBar);


        // Both setup methods read collectionBar's x and width, so they must follow the sizing
        // above.
        setupLights();
        setupItems();
    }

    private void setupItems(){

        for(int i = 0; i < numItems; i++){
            items.add(STATUS_EMPTY);
            SpriteActor space = new SpriteActor(game.getTexture(String.format("reward_item_blank-%d",itemId)));
            // Centres the blank sprite on the slot centre, the same x that getItemRestingPosition
            // returns.
            space.setPosition(-space.getWidth()/2 + collectionBar.getX() + ITEM_SIZE/2 + ITEM_OFFSET + (i*(ITEM_SPACING+ITEM_SIZE)), getHeight()/2 - space.getHeight()/2);
            addActor(space);
            spaces.add(space);

            Tile tile = new Tile(game);
            tile.setSprite(game.getTexture(getImageForStatus(STATUS_EMPTY)));
            Vector2 pos = getItemRestingPosition(i);
            tile.setPosition(pos.x,pos.y);
            // Both tiles stay hidden until a non-empty status is given to their slot.
            tile.setVisible(false);
            tile.setOrigin(0,0);
            addActor(tile);
            itemSprites.add(tile);

            Tile tile2 = new Tile(game);
            tile2.setSprite(game.getTexture(getImageForStatus(STATUS_EMPTY)));
            tile2.setPosition(pos.x,pos.y);
            tile2.setVisible(false);
            tile2.setOrigin(0,0);
            addActor(tile2);
            itemSpritesCopies.add(tile2);
        }
    }

    private String getImageForStatus(int status){
        String imgName = String.format("reward_item_blank-%d",itemId);
        if(status == STATUS_FILLED)
            imgName = String.format("reward_item-%d",itemId);
        else if(status == STATUS_GLOWING)
            imgName = String.format("reward_item_glow-%d",itemId);
        return imgName;
    }

    private void setupLights(){
        final float lightOffsetLeft = (collectionBar.getX() - LIGHT_OFFSET);
        final float lightOffsetRight = (collectionBar.getX() + collectionBar.getWidth() + LIGHT_OFFSET - 1);
        // Counts how many lights fit left of the bar; with bar x 102.5 the left edge is 98.5, and
        // (94.5+6)/18 truncates to 5.
        int num = (int) (((lightOffsetLeft - LIGHT_OFFSET) + LIGHT_SPACING)/ (LIGHT_SIZE + LIGHT_SPACING));
        for(int i = 0; i < num; i++){
            LightSprite light = new LightSprite(game, 500f, i);
            float y = (getHeight() - collectionBar.getHeight()/2) - light.getHeight()/2;
            // Light i sits i*18 further left, ending at the left edge.
            light.setPosition(lightOffsetLeft - (i*(LIGHT_SIZE + LIGHT_SPACING)) - light.getWidth(), y);
            leftLights.add(light);
            addActor(light);
        }

        // The right side reuses the left count, which works because the bar is centred; animateWin
        // also relies on both lists being the same length.
        for(int i = 0; i < num; i++){
            LightSprite light = new LightSprite(game, 500f, i);
            light.setPosition(lightOffsetRight + LIGHT_OFFSET + (i*(LIGHT_SIZE + LIGHT_SPACING)), (getHeight() - collectionBar.getHeight()/2) - light.getHeight()/2);
            rightLights.add(light);
            addActor(light);
        }

    }

    public void setItemAtIndex(int pos, int status){
        items.set(pos,status);
        Tile item = itemSprites.get(pos);

        // An empty status only hides the tile; any other status swaps the texture and snaps the
        // tile back to its resting spot, undoing any leftover animation position.
        if(status == STATUS_EMPTY){
            item.setVisible(false);
        }
        else{
            item.setSprite(game.getTexture(getImageForStatus(status)));
            Vector2 location = getItemRestingPosition(pos);
            item.setPosition(location.x,location.y);
            item.setOrigin(0,0);
            item.setVisible(true);
        }

    }



    public void animateItemToIndex(final Vector2 startLocation, final int index, int status, final Runnable nextAction){
        if(status == STATUS_EMPTY){
            setItemAtIndex(index, status);
            return;
        }

        // Only earlier slots that are still EMPTY become FILLED, so slots that already glow keep
        // their status.
        for(int i =0; i < index; i++){
            if(items.get(i) == STATUS_EMPTY)
                setItemAtIndex(i,STATUS_FILLED);
        }

        items.set(index,status);
        // Despite its name, this is the slot's own tile, not the copy.
        final Tile copy = itemSprites.get(index);
        copy.setSprite(game.getTexture(getImageForStatus(status)));
        copy.setPosition(startLocation.x,startLocation.y);
        copy.setOrigin(0, 0);
        copy.setVisible(true);
        final Vector2 location = getItemRestingPosition(index);
        final float xDiff = location.x - startLocation.x;
        // The two waypoints sit 25 below the resting y at 35% and 65% of the horizontal distance,
        // so the path dips as it travels.
        final Vector2 waypoint1 = new Vector2(startLocation.x + xDiff * 0.35f, location.y - 25f);
        final Vector2 waypoint2 = new Vector2(startLocation.x + xDiff * 0.65f, location.y - 25f);
        // Duration is 10 times the length of the three-part path; from (0,0) to (100,50) the legs
        // are about 43.0+30+43.0, giving about 1160.
        final float dur = (startLocation.dst(waypoint1) *1000 / 100) + (waypoint1.dst(waypoint2) * 1000 / 100) + (waypoint2.dst(location) * 1000 / 100);
        Tween slideToLocation = Tween.to(copy, 1,dur).target(location.x,location.y).waypoint(waypoint1.x,waypoint1.y).waypoint(waypoint2.x,waypoint2.y).ease(Sine.INOUT);
        // The scale rises to 1.4x over the first third of the slide and returns over the other two
        // thirds, running alongside it.
        Timeline scanUp = Timeline.createSequence().push(Tween.to(copy,2,dur*1/ 3).target(copy.getScaleX() * 1.4f,copy.getScaleY() *1.4f)).push(Tween.to(copy,2,dur * 2/3).target(copy.getScaleX(),copy.getScaleY()));
        TweenUtils.pushRunnable(Timeline.createParallel().push(slideToLocation).push(scanUp),new Runnable() {
            @Override
            public void run() {
                if(nextAction != null) nextAction.run();
            }
        }).start(game.tweenManager);

    }



    public Vector2 getItemRestingPosition(int index){
        // Returns a new vector each call, so callers may change it; with bar x 102.5, index 0
        // gives x = 102.5+8+10 = 120.5.
        return new Vector2(collectionBar.getX() + ITEM_SIZE/2 + ITEM_OFFSET + (index*(ITEM_SPACING+ITEM_SIZE)), getHeight() / 2);
    }



    public Timeline moveItemCopyToLocation(final Vector2 location, final int index, int status){
        // The slot is marked filled first, so it still shows its item while the copy leaves.
        setItemAtIndex(index,status);
        Vector2 startlocation = getItemRestingPosition(index);
        final Tile copy = itemSpritesCopies.get(index);
        copy.setSprite(game.getTexture(getImageForStatus(status)));
        copy.setPosition(startlocation.x,startlocation.y);
        copy.setOrigin(0, 0);
        copy.setVisible(true);
        Tween slideToLocation = Tween.to(copy, 1,1000).target(location.x,location.y).ease(Sine.INOUT);
        Timeline scanUp = Timeline.createSequence().push(Tween.to(copy,2,1000f/3).target(copy.getScaleX() * 1.4f,copy.getScaleY() *1.4f)).push(Tween.to(copy,2,1000f*2/3).target(copy.getScaleX(),copy.getScaleY()));
        // The timeline is returned unstarted, and the caller must start or nest it; when it
        // completes it hides the copy.
        return Timeline.createParallel().push(slideToLocation).push(scanUp).setCallbackTriggers(TweenCallback.COMPLETE).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int i, BaseTween<?> baseTween) {
                copy.setVisible(false);
            }
        });
    }


    public void animateWin(Vector2[] locations, final Runnable nextAction){
        // Light offsets stay zero for the win animation and are set back to their index once it
        // finishes.
        for(LightSprite light : leftLights) light.setOffset(0);
        for(LightSprite light : rightLights) light.setOffset(0);

        Timeline timeline = Timeline.createParallel();

        // Only as many slots as there are both locations and tiles take part.
        for(int i =0; i < Math.min(locations.length,itemSprites.size()); i++){

            Tile item = itemSprites.get(i);
            // Each pass spins the tile 360 and pulses it to 1.5x and back over 1000; repeat(3,0)
            // adds three more passes.
            Timeline subtimeline = Timeline.createParallel().push(Tween.to(item,3,1000).targetRelative(360f)).push(Tween.to(item,2,500).target(1.5f,1.5f).repeatYoyo(1,0)).repeat(3,0);
            // A null location skips the fly-out for that slot, but it still spins.
            if(locations[i] != null)
             subtimeline.push(moveItemCopyToLocation(locations[i], i, STATUS_FILLED));

            timeline.push(subtimeline);

        }

        TweenUtils.pushRunnable(timeline,new Runnable() {
            @Override
            public void run() {
                // nextAction runs before the light offsets are restored, and it is called without
                // a null check.
                nextAction.run();
                for(int i =0; i < leftLights.size(); i++){
                    leftLights.get(i).setOffset(i);
                    rightLights.get(i).setOffset(i);
                }
            }
        }).start(game.tweenManager);
    }

    @Override
    public float getWidth() {
        // Fixed width, so the bar's centring does not depend on its children.
        return 320;
    }

    @Override
    public float getHeight() {
        // Returns 0 while collectionBar is unset during construction; after that, the height is
        // the bar's height.
        if (collectionBar == null) return 0f;
        else return collectionBar.getHeight();
    }

    public void setProgress(int current, int maxed){
        for(int i = 0; i < numItems; i++){
            int status = STATUS_EMPTY;
            // Slots below maxed glow, the rest below current are filled, and the remainder are
            // empty; current 4, maxed 2, five slots gives G G F F E. A slot is only redrawn when
            // its status changes.
            if(i < maxed) status = STATUS_GLOWING;
            else if(i < current) status = STATUS_FILLED;
            if(items.get(i) != status) setItemAtIndex(i,status);
        }
    }
}
