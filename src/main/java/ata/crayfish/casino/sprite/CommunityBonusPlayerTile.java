/*
 * Shows one player's seat in the community bonus: a glow, background, avatar, winnings label, rank
 * badge, trophy and 20 coin-pop frames stacked at one spot. Most tween and avatar work is posted
 * with Gdx.app.postRunnable, so it runs on the render thread against game.tweenManager. The win
 * animations share runningTileCelebration, which is set on start and cleared by
 * doneTileCelebration after a delayed call. The two coin callbacks share currentCoinFrame to step
 * through the frames. Rank visibility is worked out again from showRank, showTrophy and rank in
 * both updateRank and showAvatar.
 */
package ata.crayfish.casino.sprite;

import ata.crayfish.CrayfishGame;
import ata.crayfish.StringUtility;
import ata.crayfish.casino.interfaces.PlayerTile;
import ata.crayfish.models.GenericUser;
import ata.crayfish.sprite.DistanceFieldLabel;
import ata.crayfish.sprite.SpriteActor;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;

public class CommunityBonusPlayerTile extends Group implements PlayerTile {
	
	/**
	 * Stops a second celebration from starting while one runs; runWinAnimation and
	 * runBigWinAnimation set it, and doneTileCelebration clears it after 1000 or 2000.
	 */
	private boolean runningTileCelebration = false;
	
	private final float WINNINGS_FADE_DURATION = 200f;
	private final float GLOW_BEHIND_FADE_DURATION = 200f;
	private final float AVATAR_SLIDE_DISTANCE = 500f;
	
	private final int NUM_COIN_POP_FRAMES = 20;
	/**
	 * Not reset between runs, but each popCoins run advances it 60 times, a multiple of 20, so it
	 * ends on the frame where it began.
	 */
	private int currentCoinFrame = 0;
	private final float COIN_DELAY = 50f;
	private ArrayList<SpriteActor> coinSprites = new ArrayList<SpriteActor>();
	
	private CrayfishGame game;
	
	private boolean showRank,showTrophy;
	
	private Actor background;
	private GameAvatar avatar;
	private DistanceFieldLabel winningsLabel;
	private Actor glowBehind;
	
	private Actor rankView;
	private DistanceFieldLabel rankLabel;
	private DistanceFieldLabel largeRankLabel;
	private Actor trophy;
	
	private long winnings = 0;
	private int rank = 0;
	private GenericUser user = null;
	
	
	/**
	 * Shows the current frame of the coin pop animation.
	 */
	private TweenCallback showCurrentCoinSprite = new TweenCallback () {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			coinSprites.get(currentCoinFrame).setVisible(true);
		}
	};
	
	private TweenCallback hideCurrentCoinSprite = new TweenCallback () {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			coinSprites.get(currentCoinFrame).setVisible(false);
			
			// Hides the current frame before advancing, so only one frame is visible at a time;
			// e.g. frame 19 wraps to 0.
			currentCoinFrame = (currentCoinFrame + 1) % NUM_COIN_POP_FRAMES;
		}
	};
	
	public CommunityBonusPlayerTile(CrayfishGame game, boolean showRank,boolean showTrophy) {
		this.game = game;
		this.showRank = showRank;
		this.showTrophy = showTrophy;
		
		glowBehind = new SpriteActor(game.getTexture("community_bonus/glow_behind"));
		glowBehind.setPosition(- glowBehind.getWidth() / 2, 0);
		Color glowBehindColor = glowBehind.getColor();
		// The glow starts at alpha 0 and only shows while highlightAvatar tweens it.
		glowBehind.setColor(glowBehindColor.r, glowBehindColor.g, glowBehindColor.b, 0f);
		addActor(glowBehind);
		
		background = new SpriteActor(game.getTexture("community_bonus/avatar_bg"));
		background.setPosition(- background.getWidth() / 2, 24 - background.getHeight());
		addActor(background);

		avatar = new GameAvatar(game, true);
		avatar.setPosition(0,0);
		addActor(avatar);
		
		winningsLabel = new DistanceFieldLabel(game, "Mission-Gothic", 10, Color.YELLOW);
		winningsLabel.setSize(45, winningsLabel.getHeight());
		winningsLabel.setAlignment(1); // center
		// Centres the 45-wide label below the avatar, 22.5 under the group's origin.
		winningsLabel.setPosition(- winningsLabel.getWidth() / 2, - 22.5f - winningsLabel.getHeight());
		addActor(winningsLabel);
		
		// rank
		rankView = new SpriteActor(game.getTexture("community_bonus/badge_tournament"));
		rankView.setPosition(-rankView.getWidth()*0.2f - avatar.getWidth()/2, -rankView.getHeight()*0.7f + avatar.getHeight()/2);
		// Centred origin so pulseRank scales the badge about its middle.
		rankView.setOrigin(rankView.getWidth() / 2, rankView.getHeight() / 2);
		rankView.setVisible(showRank);
		this.addActor(rankView);
		
		Color fontColor = Color.WHITE;
		rankLabel = new DistanceFieldLabel(game, "Mission-Gothic", 11, fontColor);
		rankLabel.setAlignment(1); // center
		rankLabel.setSize(rankView.getWidth() - 4, rankView.getHeight() - 5);
		rankLabel.setPosition(rankView.getX() + 2, rankView.getY() + 5);
		rankLabel.setVisible(showRank);
		addActor(rankLabel);
		
		// Smaller font shown instead of rankLabel when the rank is 1000 or more.
		largeRankLabel = new DistanceFieldLabel(game, "Mission-Gothic", 9, fontColor);
		largeRankLabel.setAlignment(1); // center
		largeRankLabel.setSize(rankView.getWidth() - 4, rankView.getHeight() - 5);
		largeRankLabel.setPosition(rankView.getX() + 2, rankView.getY() + 5);
		largeRankLabel.setVisible(false);
		addActor(largeRankLabel);
		
		trophy = new SpriteActor(game.getTexture("community_bonus/icon_trophy"));
		trophy.setPosition(-trophy.getWidth() - avatar.getWidth()/2, -trophy.getHeight()*0.6f + avatar.getHeight()/2);
		trophy.setVisible(showTrophy);
		addActor(trophy);
		
		// Coin sprites
		for (int i = 1; i <= NUM_COIN_POP_FRAMES; i ++) {
			// i runs 1..20 and formats as two digits (01..20), while list indices are 0..19.
			SpriteActor coinSprite = new SpriteActor(game.getTexture(String.format("coin_pop/COIN%02d", i)));
			coinSprite.setPosition(-coinSprite.getWidth() / 2, winningsLabel.getY());
			coinSprite.setVisible(false);
			
			coinSprites.add(coinSprite);
			
			addActor(coinSprite);
		}
		
	}
	
	@Override
	public float getHeight() {
		// Sums the glow height, the 22.5 gap and the label height.
		return glowBehind.getHeight() + 22.5f + winningsLabel.getHeight();
	}
	
	public void setUser(GenericUser user, long winnings) {
		this.user = user;
		this.winnings = winnings;
		winningsLabel.setText(StringUtility.formatDecimal(winnings, true, false));
	}
	
	@Override
	public GenericUser getUser() {
		return user;
	}
	
	public void setGift(final byte [] giftIcon, final int duration) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				avatar.setGift(giftIcon, duration);
			}
		});
	}
	
	public void updateWinnings(long winnings) {
		this.winnings = winnings;
		
		winningsLabel.setText(StringUtility.formatDecimal(winnings, true, false));
	}
	
	/**
	 * Rank 0 hides the badge, both labels and the trophy. For example, rank 42 shows the badge and
	 * rankLabel, and rank 1500 shows the badge and largeRankLabel. The trophy ignores showRank.
	 * Both labels always receive the text.
	 */
	public void updateRank(int rank) {
		this.rank = rank;
		
		if (rankLabel != null) {
			rankLabel.setVisible(showRank && rank != 0 && rank < 1000);
			rankView.setVisible(showRank && rank != 0);
			largeRankLabel.setVisible(showRank && rank >= 1000);
			trophy.setVisible(rank != 0 && showTrophy);
			rankLabel.setText(StringUtility.formatDecimal(rank, true, false));
			largeRankLabel.setText(StringUtility.formatDecimal(rank, true, false));
		}
	}
	
	// tween type 2: scale
	public void pulseRank(final float delay) {
		final Actor label = rankView;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Three pulses to 1.2 and back, six 200-long steps totalling 1200 after the delay.
				Timeline.createSequence()
					.delay(delay)
					.push(Tween.to(label, 2, 200f).target(1.2f, 1.2f))
					.push(Tween.to(label, 2, 200f).target(1.0f, 1.0f))
					.push(Tween.to(label, 2, 200f).target(1.2f, 1.2f))
					.push(Tween.to(label, 2, 200f).target(1.0f, 1.0f))
					.push(Tween.to(label, 2, 200f).target(1.2f, 1.2f))
					.push(Tween.to(label, 2, 200f).target(1.0f, 1.0f))
					.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * A fresh empty avatar goes in below the old one. When animated, the old one slides up to y =
	 * 200 over 500 and is removed on completion. Winnings are cleared immediately in every case.
	 */
	public void removeUser(boolean animated) {
		final Actor oldAvatar = avatar;
		
		avatar = new GameAvatar(game, true);
		avatar.setPosition(0, 0);
		
		if (oldAvatar == null) {
			// Without an old avatar, the new one is inserted before rankView so the badge draws
			// over it.
			addActorBefore(rankView, avatar);
		} else {
			addActorBefore(oldAvatar, avatar);
			
			if (animated) {
				final GenericUser removedUser = user;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// tween type 1: position
						Tween fadeOut = Tween.to(oldAvatar, 1, AVATAR_SLIDE_DISTANCE)
								.target(0, AVATAR_SLIDE_DISTANCE / 2.5f);
						Timeline.createSequence()
							.push(fadeOut)
							.setCallback(new TweenCallback() {
								@Override
								public void onEvent(int type, BaseTween<?> source) {
									oldAvatar.remove();
									// Clears user only if no other user was set while the slide
									// ran.
									if (user == removedUser) {
										user = null;
									}
								}
							}).setCallbackTriggers(TweenCallback.COMPLETE)
							.start(game.tweenManager);
					}
				});
			} else {
				oldAvatar.remove();
				
				user = null;
			}
		}
		
		winnings = 0;
		winningsLabel.setText("");
	}
	
	/**
	 * When animated, the avatar starts 50 above its place (500 / 10) and slides down to 0 over
	 * 500.
	 */
	public void setAvatar(final byte [] imageData, final boolean animated) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (avatar == null) {
					avatar = new GameAvatar(game, true, imageData, true);
					avatar.setPosition(0, animated ? AVATAR_SLIDE_DISTANCE / 10f : 0);
					addActorBefore(rankView, avatar);
				} else {
					avatar.setAvatar(imageData, true);
					if (animated) {
						avatar.setPosition(0, AVATAR_SLIDE_DISTANCE / 10f);
					}
				}
				
				if (animated) {
					Tween slideUp = Tween.to(avatar, 1, 500f).target(0, 0);
					slideUp.start(game.tweenManager);
				}
			}
		});
		
	}
	
	public void updateAvatar(final byte [] imageData) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (avatar != null) {
					avatar.setAvatar(imageData, true);
				}
			}
		});
	}
	
	public void refreshAvatar() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				if (avatar != null) {
					avatar.refresh();
				}
			}
		});
	}
	
	@Override
	public boolean isShown() {
		// Reads the avatar's visibility, which showAvatar toggles.
		return avatar.isVisible();
	}
	
	public void showAvatar(boolean show) {
		// The trophy is left unchanged here.
		background.setVisible(show);
		avatar.setVisible(show);
		rankView.setVisible(show && showRank && rank != 0);
		rankLabel.setVisible(show && showRank && rank != 0 && rank < 1000);
		largeRankLabel.setVisible(show && showRank && rank >= 1000);
	}
	
	public void runWinAnimation() {
		// Returns without doing anything if a celebration is already running.
		if (runningTileCelebration) return;
		runningTileCelebration = true;
		
		popCoins();
		flashWinnings();
		highlightAvatar();
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Tween.call(doneTileCelebration)
					.delay(1000f).start(game.tweenManager);
			}
		});
	}
	
	public void runBigWinAnimation() {
		if (runningTileCelebration) return;
		runningTileCelebration = true;
		
		popCoins();
		flashWinnings();
		
		// Spin lasts 2000 with 2 repetitions, the same length as the delay before the flag clears.
		spinAvatar(2000f, 2);
		
		highlightAvatar();
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				Tween.call(doneTileCelebration)
					.delay(2000f).start(game.tweenManager);
			}
		});
	}

	public void runBonusWinAnimation() {
		runBigWinAnimation();
	}

	private void popCoins() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Each pass shows a frame, pauses 50 and hides it. repeat(59) gives 60 passes,
				// three cycles of 20 frames, lasting 3000.
				Timeline.createSequence()
					.push(Tween.call(showCurrentCoinSprite))
					.pushPause(COIN_DELAY)
					.push(Tween.call(hideCurrentCoinSprite))
					.repeat(3 * NUM_COIN_POP_FRAMES - 1, 0)
					.start(game.tweenManager);
			}
		});
	}
	
	// tween type 5: label alpha
	private void flashWinnings() {
		// Hidden at once on the calling thread, before the posted flashing starts.
		Color color = winningsLabel.getColor();
		winningsLabel.setColor(color.r, color.g, color.b, 0f);
		
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// repeat(4) makes five fade-in/fade-out cycles of 400 each (2000), after which the
				// callback fades the label back to opaque.
				Timeline.createSequence()
					.push(Tween.to(winningsLabel, 5, WINNINGS_FADE_DURATION).target(1f))
					.push(Tween.to(winningsLabel, 5, WINNINGS_FADE_DURATION).target(0f))
					.repeat(4, 0f)
					.setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							// Leave the label fully opaque once the flashing is done
							Tween.to(winningsLabel, 5, WINNINGS_FADE_DURATION).target(1f)
								.start(game.tweenManager);
						}
					}).setCallbackTriggers(TweenCallback.COMPLETE)
					.start(game.tweenManager);
			}
		});
	}
	
	// tween type 3: rotation
	private void spinAvatar(final float duration, final int repetitions) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// Target is duration/1000 × -360 × repetitions; 2000 and 2 give -1440, four full
				// turns. Rotation then snaps to 0, the same angle.
				Timeline.createSequence()
					.push(Tween.to(avatar, 3, duration)
						.target((duration / 1000f) * -360f * repetitions))
					.push(Tween.set(avatar, 3).target(0))
					.start(game.tweenManager);
			}
		});
	}
	
	// tween type 4: alpha
	private void highlightAvatar() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				// repeat(3) flashes the glow four times, 400 each, 1600 in all.
				Timeline.createSequence()
					.push(Tween.to(glowBehind, 4, GLOW_BEHIND_FADE_DURATION)
							.target(1f))
					.push(Tween.to(glowBehind, 4, GLOW_BEHIND_FADE_DURATION)
							.target(0f))
					.repeat(3, 0f)
					.start(game.tweenManager);
			}
		});
	}
	
	/**
	 * TweenCallback to be run when the compound tween which created the tile celebration finishes
	 */
	private TweenCallback doneTileCelebration = new TweenCallback() {
		@Override
		public void onEvent(int type, BaseTween<?> source) {
			
			runningTileCelebration = false;
		}
	};

	@Override
	public float getWidth() {
		// Fixed at 45, the width of the winnings label.
		return 45;
	}
	
}
