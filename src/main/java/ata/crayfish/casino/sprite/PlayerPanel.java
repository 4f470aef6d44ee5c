/*
 * Lays out five player tiles in a horizontal row, each with a hidden winnings label beneath it. It
 * finds tiles by user id and forwards per-user updates to them: winnings, rank, avatar, gift,
 * removal and win animations. addUser fills seats one at a time, while setUsers replaces the whole
 * row either directly or by sliding old tiles out and new ones in. Animations are queued through
 * Gdx.app.postRunnable and run on game.tweenManager. Tween type 1 is always given x,y targets, and
 * type 2 scale targets.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.equations.Sine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.List;

public class PlayerPanel extends Group {
	public static final int COMMUNITY_BONUS=1;
	public static final int COMMUNITY_BONUS_TOURNEY=2;
	public static final int TOURNAMENT_CONTEXT=3;
	/**
	 * Tile index 0 sits leftmost and index 4 rightmost, since getPlayerTileX offsets each tile by
	 * (i - maxPlayers/2) steps.
	 */
	private static final int maxPlayers=5;
	private static final float playerPosX=0, playerPosY=15;
	private static final float playerPadding=13.15f;
	private final CrayfishGame game;
	private CommunityBonusPlayerTile players[];
	private DistanceFieldLabel winLabels[];
	/**
	 * Holds 1 while a label's animateWinnings tween is pending and 0 otherwise, so resetWinLabels
	 * only resets labels that were actually shown.
	 */
	private Integer winLabelActive[];
	/**
	 * Counts seats filled through addUser and emptied through removeUser; setUsers does not change
	 * it.
	 */
	private int activePlayers=0;
	private int panelType;
	private ClickListener avatarClick;
	
	public PlayerPanel(final CrayfishGame game, ClickListener avatarClick, int panelType) {
		this.game = game;
		this.panelType = panelType;
		this.avatarClick = avatarClick;
		
		players = new CommunityBonusPlayerTile[maxPlayers];
		winLabels = new DistanceFieldLabel[maxPlayers];
		winLabelActive = new Integer[maxPlayers];
		for(int i=0;i<maxPlayers;i++) {
			// In TOURNAMENT_CONTEXT every tile gets true as its second argument, otherwise only
			// index 0 does; the third argument is true only for index 0 of a
			// COMMUNITY_BONUS_TOURNEY panel.
			CommunityBonusPlayerTile cbpt = new CommunityBonusPlayerTile(game, panelType==TOURNAMENT_CONTEXT ? true : i==0, panelType==COMMUNITY_BONUS_TOURNEY && i==0);
			if(panelType==COMMUNITY_BONUS_TOURNEY || panelType==COMMUNITY_BONUS) {
				cbpt.updateRank(0);
			}
			DistanceFieldLabel winLabel = new DistanceFieldLabel(game, "Mission-Gothic", 11f, Color.WHITE);
			winLabel.setAlignment(Align.center);
			winLabel.setVisible(false);
			cbpt.setPosition(getPlayerTileX(i, cbpt), playerPosY);
			// Centres the label horizontally on the tile's origin and puts its top edge 22.5 units
			// below that origin.
			winLabel.setPosition(cbpt.getX()+cbpt.getOriginX()-winLabel.getWidth()/2, cbpt.getY()+cbpt.getOriginY()-22.5f-winLabel.getHeight());
			cbpt.addListener(avatarClick);
			players[i] = cbpt;
			winLabels[i] = winLabel;
			winLabelActive[i] = 0;
			this.addActor(cbpt);
			this.addActor(winLabel);
		}
	}

	private float getPlayerTileX(int i, CommunityBonusPlayerTile cbpt) {
		// maxPlayers/2 is integer division, giving 2, so indices 0..4 map to step offsets -2..2
		// around playerPosX; for example, index 0 lands at -2*(width+13.15).
		return playerPosX+(cbpt.getWidth()+playerPadding)*(i-maxPlayers/2);
	}
	
	public void addUser(GenericUser user, long winnings, boolean isCenter) {
		// Ignores the user when the count is already full or when the user id is already seated.
		if(activePlayers>=maxPlayers) {
			return;
		}
		if(playerIndex(user.getUserId())!=-1) {
			return;
		}
		activePlayers++;
		// A non-centre user takes the first empty seat from index 1 upward; if none is free, the
		// earlier increment is undone. A centre user always overwrites index 0.
		if(!isCenter) {
			for(int i=1;i<maxPlayers;i++) {
				if(players[i].getUser()==null) {
					players[i].setUser(user, winnings);
					return;
				}
			}
			activePlayers--;
		} else {
			players[0].setUser(user, winnings);
		}
	}
	
	/**
	 * users, ranks and winnings are matched by list position, and entry i goes to tile
	 * players.length-i-1, so users[0] sits rightmost. The non-animated path needs ranks and
	 * winnings at least as long as users.
	 */
	public void setUsers(List<GenericUser> users, List<Integer> ranks, List<Long> winnings, boolean animate, final float delay) {
		if(animate) {
			final List<Integer> userIds = new ArrayList<Integer>();
			for(GenericUser user : users) {
				userIds.add(user.getUserId());
			}
			// Tiles moved or kept in place are taken out of oldPlayers. Any tile left there slides
			// 400 units left and is removed once the timeline ends.
			final CommunityBonusPlayerTile oldPlayers[] = players;
			players = new CommunityBonusPlayerTile[maxPlayers];
			for(int i=0;i<oldPlayers.length;i++) {
				if(oldPlayers[oldPlayers.length-i-1].getUser()!=null) {
					int index = userIds.indexOf(oldPlayers[oldPlayers.length-i-1].getUser().getUserId());
					if(index!=-1) {
						// A returning user's existing tile is moved into the slot for their new
						// list position rather than being rebuilt.
						players[players.length-index-1] = oldPlayers[oldPlayers.length-i-1];
						oldPlayers[oldPlayers.length-i-1] = null;
					}
				} else if(i>=userIds.size()) {
					players[oldPlayers.length-i-1] = oldPlayers[oldPlayers.length-i-1];
					oldPlayers[oldPlayers.length-i-1] = null;
					players[oldPlayers.length-i-1].showAvatar(false);
				}
			}
			
			for(int i=0;i<players.length;i++) {
				if(players[players.length-i-1]==null) {
					// Any slot still empty gets a fresh tile placed 400 units right of its seat
					// and hidden until the delay passes, then slides in.
					players[players.length-i-1] = new CommunityBonusPlayerTile(game, true, false);
					players[players.length-i-1].setPosition(getPlayerTileX(players.length-i-1, players[players.length-i-1])+400, playerPosY);
					players[players.length-i-1].addListener(avatarClick);
					players[players.length-i-1].setVisible(false);
					this.addActor(players[players.length-i-1]);
				}
				if(i<users.size()) {
                    players[players.length-i-1].showAvatar(true);
					players[players.length-i-1].setUser(users.get(i), winnings.get(i).longValue());
				} else {
					players[players.length-i-1].showAvatar(false);
				}
			}
			Gdx.app.postRunnable(new Runnable() {
		
				@Override
				public void run() {
					// The first step of the timeline waits delay, then makes every current tile
					// visible before the parallel slide starts.
					Timeline t = Timeline.createSequence().delay(delay).push(Tween.call(new TweenCallback() {
						
						@Override
						public void onEvent(int arg0, BaseTween<?> arg1) {
							for(int i=0;i<players.length;i++) {
								players[i].setVisible(true);
							}
						}
					}));
					t = t.beginParallel();
					for(int i=0;i<players.length;i++) {
						if(oldPlayers[i]!=null) {
							t = t.push(Tween.to(oldPlayers[i], 1, 500).target(oldPlayers[i].getX()-400, oldPlayers[i].getY()));
						}
						if(players[i]!=null) {
							t = t.push(Tween.to(players[i], 1, 500).target(getPlayerTileX(i, players[i]), players[i].getY()));
						}
					}
					t = t.end().setCallback(new TweenCallback() {
								
								@Override
								public void onEvent(int arg0, BaseTween<?> arg1) {
									for(int i=0;i<oldPlayers.length;i++) {
										removeActor(oldPlayers[i]);
										oldPlayers[i] = null;
									}
									// Ranks are applied only after the slide finishes, using the
									// same reversed mapping as users.
									for(int i=0;i<players.length;i++) {
										if(i<ranks.size()) {
											players[players.length-i-1].updateRank(ranks.get(i));
										}
									}
								}
					});
					t.start(game.tweenManager);
				}
			});
			return;
		}
		for(int i=0;i<players.length;i++) {
			if(i<users.size()) {
				players[players.length-i-1].showAvatar(true);
				players[players.length-i-1].setUser(users.get(i), winnings.get(i).longValue());
				players[players.length-i-1].updateRank(ranks.get(i));
			} else {
				players[players.length-i-1].showAvatar(false);
			}
		}
	}
	
	/**
	 * Returns 0 when the user is not seated, which cannot be told apart from a tile that really
	 * sits at x = 0.
	 */
	public float getPlayerX(int userId) {
		int index = playerIndex(userId);
		if(index!=-1) {
			return players[index].getX();
		}
		return 0;
	}
	
	public float getPlayerY(int userId) {
		int index = playerIndex(userId);
		if(index!=-1) {
			return players[index].getY();
		}
		return 0;
	}
	
	public void updateWinnings(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].updateWinnings(winnings);
		}
	}
	
	public void updateRank(int userId, int rank) {
		updateRank(userId, rank, false);
	}
	
	/**
	 * With onlyFirst set, the rank is changed only when the user occupies index 0.
	 */
	public void updateRank(int userId, int rank, boolean onlyFirst) {
		int index = playerIndex(userId);
		if(index!=-1 && (!onlyFirst || index==0)) {
			players[index].updateRank(rank);
		}
	}
	
	public void pulseRank(float delay) {
		for(int i=0;i<players.length;i++) {
			players[i].pulseRank(delay);
		}
	}
	
	public void setAvatar(int userId, byte[] img, boolean animated) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].setAvatar(img, animated);
		}
	}
	
	public void updateAvatar(int userId, byte[] img) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].updateAvatar(img);
		}
	}
	
	public void refreshDynamicContent() {
		for(CommunityBonusPlayerTile player : players) {
			if(player.getUser()!=null) {
				player.refreshAvatar();
			}
		}
	}
	
	public void animateGift(int senderId, final int receiverId, final byte[] gift, final int rollCount) {
		final int receiverIndex = playerIndex(receiverId);
		// Nothing happens when the receiver is not seated. An unseated sender, by contrast, gets
		// the gift applied at once without any flight.
		if(receiverIndex == -1) {
			return;
		}
		
		final int senderIndex = playerIndex(senderId);
		if(senderIndex == receiverIndex) {
			
			//Send on self, need to move down and bounce.
			Vector2 receiverPos = getGiftPosition(receiverIndex);
			final Actor giftActor = GameAvatar.getGift(gift);
			// Scaling by 20/width and 20/height draws the gift at 20x20 units whatever its source
			// size.
			giftActor.setScaleX(20f/giftActor.getWidth());
			giftActor.setScaleY(20f/giftActor.getHeight());
			// The gift starts 35 units above the receiver's gift spot and drops onto it over 300
			// ms.
			giftActor.setPosition(receiverPos.x, receiverPos.y + 45-10);
			
			this.addActor(giftActor);
			Timeline.createSequence()
			.push(Tween.to(giftActor, 1, 300).target(receiverPos.x, receiverPos.y).ease(Sine.OUT))
			.setCallback(new TweenCallback() {
				
				@Override
				public void onEvent(int arg0, BaseTween<?> arg1) {
					giftActor.remove();
					players[receiverIndex].setGift(gift, rollCount);
				}
			}).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
		} else if(senderIndex != -1) {
			Vector2 giverPosition = getGiftPosition(senderIndex);
			Vector2 receiverPosition = getGiftPosition(receiverIndex);
			float dx = receiverPosition.x - giverPosition.x;
			
			// Both waypoints sit 25 units below the receiver's y, at 35% and 65% of the horizontal
			// span, so the gift dips along the way. Example: a giver at x=-108.8 and a receiver at
			// x=7.5, both at y=-12.5, give dx=116.3 and waypoints near x=-68.1 and x=-33.2.
			Vector2 p1 = new Vector2(giverPosition.x + dx*.35f, receiverPosition.y-25);
			Vector2 p2 = new Vector2(giverPosition.x + dx*.65f, receiverPosition.y-25);
			
			final Actor giftActor = GameAvatar.getGift(gift);
			giftActor.setScaleX(20f/giftActor.getWidth());
			giftActor.setScaleY(20f/giftActor.getHeight());
			giftActor.setPosition(giverPosition.x,  giverPosition.y);
			
			//Path length in pixels, at 10 milliseconds per pixel.
			this.addActor(giftActor);
			// Continuing that example, the legs measure about 47.8, 34.9 and 47.8 units, so the
			// flight takes about 1304 ms.
			final float curveAnimationLength = 
					giverPosition.dst(p1)*1000/100	+ 
					p1.dst(p2)*1000/100				+
					p2.dst(receiverPosition)*1000/100;
			
			Tween curveAnimation = Tween.to(giftActor, 1, curveAnimationLength).target(receiverPosition.x, receiverPosition.y).waypoint(p1.x, p1.y).waypoint(p2.x, p2.y).ease(Sine.INOUT);
			// The gift grows to 1.4x during the first third of the flight and shrinks back over
			// the remaining two thirds.
			Timeline scaleAnimation = Timeline.createSequence()
					.push(Tween.to(giftActor, 2, curveAnimationLength/3).target(giftActor.getScaleX() * 1.4f, giftActor.getScaleY() * 1.4f))
					.push(Tween.to(giftActor, 2, curveAnimationLength*2/3).target(giftActor.getScaleX(), giftActor.getScaleY()));
			
			Timeline.createParallel()
			.push(curveAnimation)
			.push(scaleAnimation)
			.setCallback(new TweenCallback() {
				
				@Override
				public void onEvent(int arg0, BaseTween<?> arg1) {
					giftActor.remove();
					players[receiverIndex].setGift(gift, rollCount);
				}
			}).setCallbackTriggers(TweenCallback.COMPLETE).start(game.tweenManager);
		} else {
			players[receiverIndex].setGift(gift, rollCount);
		}
	}
	
	private Vector2 getGiftPosition(int index) {
		if(index<0 || index>= maxPlayers) {
			return null;
		}
		// Uses a fixed 58.15 step, which matches the tile spacing only when a tile is 45 wide. For
		// example, index 0 gives (-108.8, -12.5). Every caller passes an index already found by
		// playerIndex, so the null branch is not reached from here.
		return (new Vector2((index-maxPlayers/2)*58.15f + playerPosX + 7.5f, -12.5f));
	}
	
	public void setGift(int userId, byte[] gift, int rollCount) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].setGift(gift, rollCount);
		}
	}
	
	/**
	 * Only the count changes here; the tile itself clears its user, with or without animation.
	 */
	public void removeUser(int userId, boolean animate) {
		int index = playerIndex(userId);
		if(index!=-1) {
			activePlayers--;
			players[index].removeUser(animate);
		}
	}
	
	public void runWinAnimation(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runWinAnimation();
			animateWinnings(index, winnings);
		}
	}
	
	public void runPostBonusAnimation(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			// Unlike runBonusWinAnimation, this plays the RewardCollect event and shows the
			// winnings label even when winnings is zero.
			game.audio.startEventInstance("RewardCollect");
			players[index].runBonusWinAnimation();
			animateWinnings(index, winnings);
		}
	}
	
	public void runBigWinAnimation(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runBigWinAnimation();
			animateWinnings(index, winnings);
		}
	}
	
	public void runBonusWinAnimation(int userId, long winnings) {
		int index = playerIndex(userId);
		if(index!=-1) {
			players[index].runBonusWinAnimation();
			if(winnings>0) {
				animateWinnings(index, winnings);
			}
		}
	}
	
	public void runBonusTileMove(final float delay, final float time) {
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				for(int i=players.length-1;i>=0;i--) {
					// Each tile rises 200 units over 200 ms, starting with index 4 and ending with
					// index 0. Tile i waits delay + time/5*(4-i); for time=1000, that means an
					// extra 800 ms for index 0 and none for index 4.
					Tween.to(players[i], 1, 200).target(players[i].getX(), players[i].getY()+200).delay(delay+time/5*(5-i-1)).start(game.tweenManager);
				}
			}
		});
	}
	
	/**
	 * Scans the tiles and returns the first one whose user id matches, or -1 when none does.
	 */
	private int playerIndex(int userId) {
		for(int i=0;i<maxPlayers;i++) {
			if(players[i].getUser()!=null && players[i].getUser().getUserId()==userId) {
				return i;
			}
		}
		return -1;
	}
	
	private void animateWinnings(final int position, long winAmount) {
		winLabels[position].setText("+"+String.valueOf(winAmount));
		winLabelActive[position] = 1;
		winLabels[position].setVisible(true);
		Gdx.app.postRunnable(new Runnable() {
			
			@Override
			public void run() {
				// After a 500 ms pause, the label floats over 1000 ms to (playerPosX+15, -30).
				// When any label's tween ends, resetWinLabels resets every label still flagged as
				// active.
				Timeline.createSequence().delay(500).push(Tween.to(winLabels[position], 1, 1000).target(playerPosX+15, -30f)).setCallback(resetWinLabels).setCallbackTriggers(TweenCallback.END).start(game.tweenManager);
			}
		});
	}
	
	private TweenCallback resetWinLabels = new TweenCallback() {
		@Override
		public void onEvent(int arg0, BaseTween<?> arg1) {
			for(int i=0;i<maxPlayers;i++) {
				if(winLabelActive[i]==1) {
					winLabelActive[i] = 0;
					winLabels[i].setVisible(false);
					// Hides the label and puts it back under its seat, at -7.5 minus its height,
					// using the same 58.15 step as getGiftPosition.
					winLabels[i].setPosition((i-maxPlayers/2)*58.15f+playerPosX-winLabels[i].getWidth()/2, -7.5f-winLabels[i].getHeight());
				}
			}
		}
	};
	
	public void resetTilePositions() {
		for(int i=0;i<maxPlayers;i++) {
			// Uses the same formula as getPlayerTileX, snapping tiles back to their seats after
			// runBonusTileMove or a setUsers slide has moved them.
			players[i].setPosition(playerPosX+(players[i].getWidth()+playerPadding)*(i-maxPlayers/2), playerPosY);
		}
	}
	
	public void hideAllAvatars() {
		for(int i=0;i<players.length;i++) {
			players[i].showAvatar(false);
		}
	}
}
