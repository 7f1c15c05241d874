package com.seldedor.game;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.RemoteException;

import com.seldedor.sheed2.R;

import app.graphics.BillingHelper;
import app.graphics.DrawBatch;
import app.graphics.Engine;
import app.graphics.Joint;
import app.graphics.RenderBatch;

import app.texture.Battle;
import app.texture.BitmapCanvas;
import app.texture.Motion;
import app.texture.SaveProfile;
import app.texture.Slot;
import app.texture.SoundManager;
import texture.Unit;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// Screen HUD drawing: story text, unit icons, the projection quad and the per-frame update.
public final class ScreenDrawer {
	public static BitmapCanvas healerIcon;
	public static int dialogCode;
	public static float textSize;
	public static BitmapCanvas axemanIcon;
	public static int axemanIconLevel;
	public static BitmapCanvas wizardIcon;
	public static int wizardIconLevel;
	public static BitmapCanvas attackAbilityIcon;
	public static BitmapCanvas queenAbilityIcon;
	public static BitmapCanvas thunderIcon;
	public static BitmapCanvas freezeIcon;
	public static Joint buttonSelected;
	public static BitmapCanvas speedIcon;
	public static Joint buttonFocused;
	public static RenderBatch titleBatch;
	public static Joint buttonDisabled;
	public static Joint buttonHover;
	public static RenderBatch rewardBatch;
	public static RenderBatch worldBatch;
	public static RenderBatch menuBatch;
	public static RenderBatch listBatch;
	public static DrawBatch animator;
	public static RenderBatch panelBatch;
	public static BitmapCanvas backgroundTexture;
	public static RenderBatch buttonBatch;
	public static BitmapCanvas canvasPanel;
	public static BitmapCanvas panelTexture;
	public static RenderBatch frameBatch;
	public static BitmapCanvas titleTexture;
	public static RenderBatch gaugeBatch;
	public static BitmapCanvas canvas;
	public static RenderBatch iconBatch;
	public static BitmapCanvas listTexture;
	public static float scrollOffset;
	public static BitmapCanvas menuTexture;
	public static BitmapCanvas dialogTexture;
	public static BitmapCanvas overlayTexture;
	public static int baseExperience;
	public static BitmapCanvas popupTexture;
	public static boolean needsRedraw = true;
	public static BitmapCanvas statusTexture;
	public static int currentMode;
	public static BitmapCanvas heroIcon;
	public static int activeMenu;
	public static int heroIconLevel;
	public static int selectedIndex;
	public static BitmapCanvas queenIcon;
	public static int gridSpan;
	public static int queenIconLevel;
	public static BitmapCanvas spearmanIcon;
	public static int spearmanIconLevel;
	public static int touchStartX;
	public static BitmapCanvas archerIcon;
	public static int touchStartY;
	public static int archerIconLevel;
	public static Joint activeScene = null;
	public static Joint bobbingSprite = null;
	public static Joint buttonConfirm = null;
	public static ArrayList<Joint> activeNodes = new ArrayList<>();
	public static ArrayList<Motion> effectList = new ArrayList<>();

	public static void showStory() {
		String msg;
		// Only values 1..32 have a story, and several neighbouring values share one. Any other
		// value draws nothing.
		switch (baseExperience) {
		case 1:
			msg = Engine.activity.getString(R.string.story_1);
			break;
		case 2:
			msg = Engine.activity.getString(R.string.story_2);
			break;
		case 3:
			msg = Engine.activity.getString(R.string.story_2_2);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			msg = Engine.activity.getString(R.string.story_3);
			break;
		case 8:
			msg = Engine.activity.getString(R.string.story_4);
			break;
		case 9:
			msg = Engine.activity.getString(R.string.story_5);
			break;
		case 10:
		case 11:
		case 12:
			msg = Engine.activity.getString(R.string.story_6);
			break;
		case 13:
			msg = Engine.activity.getString(R.string.story_7);
			break;
		case 14:
		case 15:
			msg = Engine.activity.getString(R.string.story_8);
			break;
		case 16:
			msg = Engine.activity.getString(R.string.story_9);
			break;
		case 17:
			msg = Engine.activity.getString(R.string.story_10);
			break;
		case 18:
			msg = Engine.activity.getString(R.string.story_11);
			break;
		case 19:
		case 20:
			msg = Engine.activity.getString(R.string.story_12);
			break;
		case 21:
			msg = Engine.activity.getString(R.string.story_13);
			break;
		case 22:
		case 23:
			msg = Engine.activity.getString(R.string.story_14);
			break;
		case 24:
			msg = Engine.activity.getString(R.string.story_15);
			break;
		case 25:
			msg = Engine.activity.getString(R.string.story_16);
			break;
		case 26:
		case 27:
		case 28:
			msg = Engine.activity.getString(R.string.story_17);
			break;
		case 29:
		case 30:
		case 31:
			msg = Engine.activity.getString(R.string.story_18);
			break;
		case 32:
			msg = Engine.activity.getString(R.string.story_19);
			break;
		default:
			return;
		}
		// All sizes and positions are divided by Battle.speedMultiplier using integer division.
		// For example, a multiplier of 2 gives text size 38 and centre x 256.
		canvas.setTextStyle(76 / Battle.speedMultiplier, false, Paint.Align.CENTER);
		ScreenDrawer.wrapTextLines(canvas, msg, 800 / Battle.speedMultiplier,
				512 / Battle.speedMultiplier, 200 / Battle.speedMultiplier, 96 / Battle.speedMultiplier);
	}

	// Loads (and caches) the icon of the given type; unit icons are reloaded when the level group changes.
	public static BitmapCanvas loadIcon(int type, int level) {
		// Levels are grouped in fours: 1-4 gives 1, 5-8 gives 2, and 21-24 gives 6. Any level
		// outside 1..24 yields a group with no case, so null is cached and returned.
		level = (level + 3) / 4;
		BitmapCanvas icon = null;
		if (type == 0) {
			throw new NullPointerException();
		}
		// The switch is on type - 1: type 2 is hero through type 8 for wizard, and types 13..17
		// are the ability icons.
		switch (type - 1) {
			case 1:
				if (heroIcon != null) {
					if (level == heroIconLevel)
						return heroIcon;

					// The old bitmap is recycled before the new one loads, so any reference a
					// caller still holds to it must not be drawn again.
					heroIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_hero_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_hero_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_hero_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_hero_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_hero_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_hero_icon06);
				}

				heroIcon = icon;
				heroIconLevel = level;
				return icon;
			case 2:
				if (queenIcon != null) {
					if (level == queenIconLevel)
						return queenIcon;

					queenIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_queen_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_queen_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_queen_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_queen_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_queen_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_queen_icon06);
				}

				queenIcon = icon;
				queenIconLevel = level;
				return icon;
			case 3:
				if (spearmanIcon != null) {
					if (level == spearmanIconLevel)
						return spearmanIcon;

					spearmanIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_spearman_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_spearman_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_spearman_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_spearman_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_spearman_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_spearman_icon06);
				}

				spearmanIcon = icon;
				spearmanIconLevel = level;
				return icon;
			case 4:
				if (archerIcon != null) {
					if (level == archerIconLevel)
						return archerIcon;

					archerIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_archer_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_archer_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_archer_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_archer_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_archer_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_archer_icon06);
				}

				archerIcon = icon;
				archerIconLevel = level;
				return icon;
			case 5:
				if (axemanIcon != null) {
					if (level == axemanIconLevel)
						return axemanIcon;

					axemanIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_axeman_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_axeman_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_axeman_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_axeman_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_axeman_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_axeman_icon06);
				}

				axemanIcon = icon;
				axemanIconLevel = level;
				return icon;
			case 6:
				if (healerIcon != null) {
					if (level == dialogCode)
						return healerIcon;

					healerIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_healer_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_healer_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_healer_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_healer_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_healer_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_healer_icon06);
				}

				healerIcon = icon;
				dialogCode = level;
				return icon;
			case 7:
				if (wizardIcon != null) {
					if (level == wizardIconLevel)
						return wizardIcon;

					wizardIcon.recycle();
				}

				switch (level) {
				case 1:
					icon = loadScaledBitmap(R.raw.img_wizard_icon01);
					break;
				case 2:
					icon = loadScaledBitmap(R.raw.img_wizard_icon02);
					break;
				case 3:
					icon = loadScaledBitmap(R.raw.img_wizard_icon03);
					break;
				case 4:
					icon = loadScaledBitmap(R.raw.img_wizard_icon04);
					break;
				case 5:
					icon = loadScaledBitmap(R.raw.img_wizard_icon05);
					break;
				case 6:
					icon = loadScaledBitmap(R.raw.img_wizard_icon06);
				}

				wizardIcon = icon;
				wizardIconLevel = level;
				return icon;
			case 12:
				// Ability icons have no level; they are loaded once and never reloaded here.
				return thunderIcon != null ?
						thunderIcon :
						(thunderIcon = loadScaledBitmap(
								R.raw.img_thunder_icon));
			case 13:
				return freezeIcon != null ?
						freezeIcon :
						(freezeIcon = loadScaledBitmap(
								R.raw.img_freeze_icon));
			case 14:
				return speedIcon != null ?
						speedIcon :
						(speedIcon = loadScaledBitmap(
								R.raw.img_speed_icon));
			case 15:
				return attackAbilityIcon != null ?
						attackAbilityIcon :
						(attackAbilityIcon = loadScaledBitmap(
								R.raw.img_attack_ability));
			case 16:
				return queenAbilityIcon != null ?
						queenAbilityIcon :
						(queenAbilityIcon = loadScaledBitmap(
								R.raw.img_queen_ability));
			default:
				return null;
		}
	}

	public static void setupProjection(boolean create) {
		if (create) {
			DrawBatch batch = new DrawBatch();
			animator = batch;
			batch.stride = 5;
			batch.vertexCount = 4;
			// unit quad: x, y, z, u, v per vertex
			(batch.vertices = ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer())
					.put(new float[]{-0.5F, 0.5F, 1.0F, 0.0F, 0.0F, 0.5F, 0.5F, 1.0F, 1.0F, 0.0F, -0.5F, -0.5F, 1.0F,
					0.0F, 1.0F, 0.5F, -0.5F, 1.0F, 1.0F, 1.0F});
			((Buffer) batch.vertices).position(0);
		}
		// With create false the existing animator is reused, so the true call must have happened
		// first.
		DrawBatch current = animator;
		float aspect = GameRenderer.aspectRatio;
		// orthographic projection scaled to the screen aspect ratio
		float[] matrix = current.projection.values;
		// The matrix is column-major: x in [-aspect/2, aspect/2] maps to clip space [-1, 1]. For
		// example, with aspect 1.5, x = 0.75 gives 2/1.5 * 0.75 = 1.
		matrix[0] = 2.0F / aspect;
		matrix[4] = 0.0F;
		matrix[8] = 0.0F;
		matrix[12] = 0.0F;
		matrix[1] = 0.0F;
		// y is not scaled by aspect, so the visible height is always [-0.5, 0.5]. z is squeezed by
		// 0.01 so the quad's z of 1 stays well inside the clip range.
		matrix[5] = 2.0F;
		matrix[9] = 0.0F;
		matrix[13] = 0.0F;
		matrix[2] = 0.0F;
		matrix[6] = 0.0F;
		matrix[10] = 0.01F;
		matrix[14] = 0.0F;
		matrix[3] = 0.0F;
		matrix[7] = 0.0F;
		matrix[11] = -0.0F;
		matrix[15] = 1.0F;
	}

	public static void updateFrame() {
		// Both lists are walked backwards so an entry removed at the current index doesn't shift
		// entries not yet visited.
		for (int index = activeNodes.size() - 1; index > -1; --index) {
			Joint node = activeNodes.get(index);
			if ((node.flags & 2) > 0) {
				if (node.direction) {
					// rx is a 0..1 progress moving at 16 per second, so a full open or close takes
					// 1/16 s.
					node.rx = Engine.deltaTime * 16.0F + node.rx;
					if (node.rx > 1.0F) {
						node.rx = 1.0F;
					}
				} else {
					node.rx -= Engine.deltaTime * 16.0F;
					if (node.rx < 0.0F) {
						// When a closing node matches gridSpan and dispatchAction returns 2, the
						// node is kept and the whole pass stops. Nodes at lower indices are then
						// not updated this frame.
						if (gridSpan > 0 && gridSpan == node.kind && dispatchAction(node.kind) == 2) {
							break;
						}

						removeOverlay(node);
						continue;
					}
				}

				node.mesh.emissive[0] = node.rx;
				// Position is interpolated by rx: x runs from z to sy and y from sx to sz.
				node.x = (node.sy - node.z) * node.rx + node.z;
				node.y = (node.sz - node.sx) * node.rx + node.sx;
				node.updateMatrix();
			}
		}

		for (int index = effectList.size() - 1; index >= 0; --index) {
			Motion effect = effectList.get(index);
			// speed accumulates seconds alive. Once it passes angle, the effect's animation is set
			// to close and the effect is dropped.
			effect.speed += Engine.deltaTime;
			if (effect.speed > effect.angle) {
				effect.animation.direction = false;
				effectList.remove(index);
			}
		}

		// This is a half-second timer. Subtracting 0.5 instead of zeroing keeps the cadence steady
		// when a frame overshoots.
		textSize += Engine.deltaTime;
		if (textSize > 0.5F) {
			textSize -= 0.5F;
			if (currentMode != 64) {
				if (currentMode != 256) {
					if (currentMode == 2048
							&& ServerProtocol.getAdjustedTime() - Battle.profile.playTime < 86402000L) {
						showOffer();
					}
				} else {
					Joint panel = buttonHover;
					drawTournamentPanel(panel.mesh, panel);
				}
			} else {
				int size = Battle.profile.slots.size();

				for (int slotIndex = 0; slotIndex < size; ++slotIndex) {
					Slot slot = Battle.profile.slots.get(slotIndex);
					// State 2 is a running mission. Once its end time passes it becomes 1 and
					// progress advances; until then its badge, id slot.id + 240, shows the
					// remaining time.
					if (slot.is_mission_done == 2) {
						if (ServerProtocol.getAdjustedTime() >= slot.ms_time) {
							slot.is_mission_done = 1;
							slot.progress++;
							if (activeMenu != -1 && !hasBlockingNode()
									&& !ServerProtocol.requestPending) {
								ServerProtocol.startRequest(2);
							}

							updateSlotNode(Unit.getSoundKey(slot.id), true);
							clearItemIcon(Unit.getSoundKey(slot.id));
						} else {
							clearItemIcon(Unit.getSoundKey(slot.id));
							Joint badge = findNodeById(slot.id + 240);
							if (badge != null) {
								buildCountBadge(badge.mesh, canvasPanel,
										Battle.toMinuteSlot(slot.ms_time - ServerProtocol.getAdjustedTime()), 1);
							}
						}
					}
				}
			}

			if (activeMenu == 0 && GameRenderer.gameState == 6) {
				if (!ServerProtocol.requestPending
						&& Battle.profile.fastForward
						&& currentMode != 2048
						&& BillingHelper.billingService != null
						&& BillingHelper.billingReady
						&& !ServerProtocol.requestPending) {
					try {
						Bundle bundle = BillingHelper.billingService.getPurchases(Engine.activity.getPackageName());
						if (bundle != null && BillingHelper.getResponseCode(bundle) == 0) {
							ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// Only the first purchase and its signature are checked each tick.
							if (purchaseDataList != null && signatureList != null && purchaseDataList.size() != 0) {
								BillingHelper.purchaseData = purchaseDataList.get(0);
								BillingHelper.developerPayload = signatureList.get(0);
								BillingHelper.verifyPurchaseData();
							}
						}
					} catch (RemoteException e) {
						// billing service unavailable; checked again on a later tick
					}
				}

				if (!hasBlockingNode() && !Engine.activity.paused
						&& !ServerProtocol.requestPending && Battle.profile.autoPlay
						&& ServerProtocol.getAdjustedTime() - ServerProtocol.lastReceiveTime > 30000L) {
					ServerProtocol.startRequest(2);
				}

				SaveProfile profile = Battle.profile;
				int flags = profile.goldCoins;
				// At most one flag is handled per tick, in priority order 512, 1024, 256, 4. -513,
				// -1025 and -257 are the complements that clear the handled bit.
				if ((flags & 512) > 0) {
					profile.goldCoins = flags & -513;
					showScreen(4);
					if (currentMode == 64) {
						float defaultX = (-GameRenderer.aspectRatio + 0.37F) * 0.5F + 0.02F;
						Joint node = findNodeById(-Unit.getAnimKey(2));
						float nodeX = node != null ? node.pivot.x : defaultX;
						removeNodesByFlag(4);
						layoutSlotNodes(68, nodeX);
					}
				} else if ((flags & 1024) > 0) {
					profile.goldCoins = flags & -1025;
					showScreen(19);
				} else if ((flags & 256) > 0) {
					profile.goldCoins = flags & -257;
					showScreen(11);
				} else if ((flags & 4) > 0 && (flags & 8) == 0) {
					// Bit 4 is kept and bit 8 is set instead, so screen 10 appears only once while
					// bit 4 stays on.
					profile.goldCoins = flags | 8;
					showScreen(10);
				} else if (ServerProtocol.pendingData.count > 0) {
					showScreen(22);
					ServerProtocol.pendingData.count = 0;
				}
			} else if (activeMenu == 6 && BillingHelper.viewportWidth < 5) {
				// Each half-second tick advances one step with a sound, for at most 5 steps.
				++BillingHelper.viewportWidth;
				SoundManager.playSound(SoundManager.resultItemId, 1.0F, 1);
				drawScreen(6);
			}
		}

		boolean dragLanes = false;
		if (currentMode == 64 || currentMode == 2048) {
			dragLanes = activeMenu == 0;
		} else if (currentMode == 256) {
			if (activeMenu == 8) {
				scrollLanes(ServerProtocol.trnOtherEntries);
			} else if (activeMenu == 9) {
				scrollLanes(ServerProtocol.leagueTopEntries);
			}
		} else if (currentMode == 1024) {
			if (activeMenu == 0) {
				dragLanes = true;
			} else if (activeMenu == 12) {
				scrollLanes(ServerProtocol.trnTopEntries);
			} else if (activeMenu == 13) {
				scrollLanes(ServerProtocol.leagueOtherEntries);
			}
		}

		if (dragLanes) {
			float aspect = GameRenderer.aspectRatio;
			dragBetween(buttonSelected, buttonFocused, -aspect * 0.5F + 0.02F, aspect * 0.5F - 0.02F);
		}

		if (activeScene != null && activeScene.visible) {
			activeScene.ry = Engine.deltaTime * 5.0F + activeScene.ry;
			activeScene.updateMatrix();
		}

		if (buttonConfirm != null) {
			// The confirm marker travels in proportion to difficulty out of 12. For example, with
			// difficulty 6 and aspect 1.5, x = 0.68 and pivot.x = (0.68 - 1.5) * 0.5 + 0.07 =
			// -0.34.
			float ratio = Battle.difficulty / 12.0F;
			float aspect = GameRenderer.aspectRatio;
			buttonConfirm.x = (aspect - 0.14F) * ratio;
			Joint confirm = buttonConfirm;
			confirm.pivot.x = (confirm.x - aspect) * 0.5F + 0.07F;
			confirm.updateMatrix();
		}

		if (bobbingSprite != null) {
			bobbingSprite.rx = Engine.deltaTime * 4.0F + bobbingSprite.rx;
			Joint sprite = bobbingSprite;
			// rx is a phase advancing 4 radians per second, so the sprite bobs 0.1 up and down
			// about every 1.57 s.
			float offset = (float) Math.sin(sprite.rx) * 0.1F + sprite.sx + 0.12F;
			sprite.pivot.y = sprite.y * 0.5F + offset;
			sprite.updateMatrix();
		}
	}

	public static void showMessage(String message) {
		// -16777216 is 0xFF000000, opaque black.
		canvas.setColor(-16777216);
		fitText(canvas, message, 70 / Battle.speedMultiplier, 6 / Battle.speedMultiplier,
				Paint.Align.CENTER,
				740 / Battle.speedMultiplier);
		canvas.drawText(message, 512 / Battle.speedMultiplier, 58 / Battle.speedMultiplier);
	}
}
