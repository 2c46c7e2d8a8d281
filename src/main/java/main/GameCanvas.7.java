package main;

import app.engine.Drawable;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.TextPager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主类
 */
 public final class GameCanvas extends Canvas implements Drawable, Runnable {

	public static boolean dirty;

	public static int frameCount2;

	/** 绘图句柄 */
	public static Graphics graphics;

	public static int scrollX;

	private static int keyCache;

	public static int screenState = 1;

	public static boolean paused;

	public static Image backImage;

	private Image bufferImage;

	private Image headImage;

	private Image buttonImage;

	private static Image coinImage;

	private static Image arrowImage;

	private static Image endingImage;

	public static Image[] buttonImages = new Image[14];

	public static Image panelImage;

	public static Image borderImage2;

	public static Image bgImage;

	public static Image[] digitImages = new Image[10];

	public static Image cursorImage2;

	static boolean exitRequested = false;

	static boolean isActive = true;

	static int animTimer2;

	/** 持有金币。 */
	private static int gold;

	public static int chapterId;

	/** 是否正在显示弹出对话框。 */
	public static boolean messageShown = false;

	public static boolean promptShown = false;

	static byte[] flags = {0, 10, 10, 10, 10, 10, 10, 10, 10};

	static boolean actionLock = false;

	static boolean confirmMode = false;

	/** 二级界面编号。 */
	private int actionMode;

	/** 标签名称数组 */
	private String[] categoryNames;

	/** 当前标签索引 */
	private int tabIndex;

	private byte pendingKey;

	/** 菜单中当前选中项。 */
	private int quantity;

	/** 合成界面子状态。
		0：选择合成方式，1：材料说明，2：金币说明，
		3：材料合成确认，4：金币合成确认，5：金币不足，6：合成结束 */
	private int itemCount;

	private String[] detailLines;

	/** 提示消息字符串 */
	private static String statusMessage;

	public static int leftCooldown;

	public static int rightCooldown;

	/**
	 * 更新并绘制游戏菜单的各个标签页。
	 */
	private void updateMenuState() {
		// Draws the tab bar first on every frame, so each tab case paints over the shared header
		// and soft keys.
		drawTabBar();

		switch (tabIndex) {
		case 0:
			drawListDialog(new String[] {"", "随身商店", "装备升级",
				"天降财神", "福星高照", "荣誉无限", "杀气无限"}, quantity, true, true);
			// The label lets each confirm case leave the whole key check at once, so the 0x1414
			// and 0x2940 checks below still run on the same frame.
			selectAccord:
			if (isKeyHeld(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyHeld(0xC020)) {
				// quantity is the highlighted row index, 0 to 5, matching the six non-empty labels
				// after the leading "" entry.
				switch (quantity) {
				case 0:
					actionMode = 8;
					break selectAccord;
				case 1:
					actionMode = 9;
					// Opening the shop presets pendingKey to 0x65 and resets the row, so the shop
					// screen starts at its first entry.
					pendingKey = 0x65;
					quantity = 0;
					break selectAccord;
				case 2:
					Purchase.start(0);
					break selectAccord;
				case 3:
					Purchase.start(1);
					break selectAccord;
				case 4:
					Purchase.start(2);
					break selectAccord;
				// Row 5 starts purchase 4, not 5, so row numbers and purchase ids do not map one
				// to one here.
				case 5:
					Purchase.start(4);
					break selectAccord;
				}
			}

			// Up wraps from row 0 to row 5 and down wraps from row 5 to row 0; the limit must
			// match the number of real labels in the list above.
			if (isKeyHeld(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 5;
				}
			} else if (isKeyHeld(0x2940)) {
				quantity++;
				if (quantity > 5) {
					quantity = 0;
				}
			}
			break;
		case 1:
			graphics.setColor(6831623);
			graphics.fillRect(11, 45, 56, 29);
			ScreenDraw.drawImageAt(graphics, headImage, 11, 14);

			ScreenDraw.drawBorderedRect(graphics, 12, 90, 150, 24, 7299920, 14658680);
			graphics.setColor(16708041);
			graphics.fillRect(15, 92, 50, 20);
			graphics.fillRect(67, 92, 92, 20);
			for (int i = 0; i < 4; i++) {
				ScreenDraw.drawBorderedRect(graphics, 12, 115 + (i << 4), 150, 15, 7096386, 6110524);
			}

			ScreenDraw.drawBorderedRect(graphics, 48, 180, 78, 21, 7299920, 14658680);
			ScreenDraw.drawBorderedRect(graphics, 50, 181, 74, 19, 14658680, 16708041);
			ScreenDraw.drawImageAt(graphics, buttonImage, 52, 182);
			ScreenDraw.drawNumber(graphics, coinImage, gold, 70, 187, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, bufferImage, 71, 45, 25, 13, 0, 0);
			ScreenDraw.drawBorderedRect(graphics, 103, 46, 61, 4, 2497292, 5252865);
			// Bar width is scaled by integer division, for example strength 30 of max 60 gives
			// 61*30/60 = 30 pixels; a max of 0 would throw ArithmeticException.
			ScreenDraw.drawBorderedRect(graphics, 103, 45, 61 * DialogueData.strength / DialogueData.getMaxStrength(), 6, 2497292, 16364836);
			// The inner fill uses 59 instead of 61 and is offset by one pixel, so it sits inside
			// the outer frame at any ratio.
			ScreenDraw.drawBorderedRect(graphics, 104, 46, 59 * DialogueData.strength / DialogueData.getMaxStrength(), 4, 16364836, 16375322);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.strength, 130, 52, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, coinImage, 130, 52, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxStrength(), 137, 52, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, bufferImage, 71, 60, 25, 13, 0, 13);
			ScreenDraw.drawBorderedRect(graphics, 103, 61, 61, 4, 2497292, 5252865);
			ScreenDraw.drawBorderedRect(graphics, 103, 60, 61 * DialogueData.energy / DialogueData.getMaxEnergy(), 6, 2497292, 33254);
			ScreenDraw.drawBorderedRect(graphics, 104, 61, 59 * DialogueData.energy / DialogueData.getMaxEnergy(), 4, 33254, 5022438);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.energy, 130, 67, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, coinImage, 130, 67, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxEnergy(), 137, 67, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, bufferImage, 71, 75, 25, 13, 0, 104);
			ScreenDraw.drawBorderedRect(graphics, 103, 76, 61, 4, 2497292, 5252865);
			ScreenDraw.drawBorderedRect(graphics, 103, 75, 61 * DialogueData.status / DialogueData.getStatus(), 6, 2497292, 44836);
			ScreenDraw.drawBorderedRect(graphics, 104, 76, 59 * DialogueData.status / DialogueData.getStatus(), 4, 44836, 59697);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.status, 130, 82, 7, 7, 1);
			ScreenDraw.drawClippedImage(graphics, coinImage, 130, 82, 7, 7, 70, 0);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getStatus(), 137, 82, 7, 7, 0);

			ScreenDraw.drawClippedImage(graphics, bufferImage, 17, 75, 25, 13, 0, 26);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.level, 51, 79, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, bufferImage, 27, 96, 25, 13, 0, 39);
			if (DialogueData.equippedIds[0] > 0) {
				// titleTable keeps three entries per title, so the name of title n is at index
				// n*3; a non-positive id shows the change-title hint instead.
				TextPager.drawOutlinedText(graphics, DialogueData.titleTable[DialogueData.equippedIds[0] * 3], 111, 90 + ((24 - Drawable.FONT_HEIGHT) >> 1), 15597476, 7085131, 17);
			} else {
				TextPager.drawOutlinedText(graphics, "按5更换称号", 111, 90 + ((24 - Drawable.FONT_HEIGHT) >> 1), 15597476, 7085131, 17);
			}

			ScreenDraw.drawClippedImage(graphics, bufferImage, 17, 116, 25, 13, 0, 52);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxDefense(), 71, 119, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, bufferImage, 17, 132, 25, 13, 0, 65);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxSpeed(), 71, 135, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, bufferImage, 17, 148, 25, 13, 0, 78);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxLoyalty(), 71, 151, 7, 7, 0);
			ScreenDraw.drawClippedImage(graphics, bufferImage, 17, 164, 25, 13, 0, 91);
			ScreenDraw.drawNumber(graphics, coinImage, DialogueData.getMaxMana(), 71, 167, 7, 7, 0);

			if (isKeyHeld(0xC020)) {
				TextPager.reset(false);
				DialogueData.buildTitleMenu(0);
				actionMode = 3;
			}
			break;
		case 2:
			drawListDialog(new String[] {"", "武器", "帽子", "衣服", "法宝"}, quantity, true, true);
			if (isKeyHeld(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyHeld(0xC020)) {
				// Equipment rows 0 to 3 open item menus 5 to 8; the offset keeps them apart from
				// the other menu ids used by buildItemMenu.
				DialogueData.buildItemMenu(quantity + 5);
				actionMode = 6;
			}

			if (isKeyHeld(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 3;
				}
			} else if (isKeyHeld(0x2940)) {
				quantity++;
				if (quantity > 3) {
					quantity = 0;
				}
			}
			break;
		case 3:
			drawListDialog(new String[] {"", "装备", "辅助", "材料"}, quantity, true, true);
			if (isKeyHeld(0x10000)) {
				actionMode = 0;
				quantity = 0;
			} else if (isKeyHeld(0xC020)) {
				actionMode = 7;
				// Bag rows 0 to 2 open item menus 9 to 11.
				DialogueData.buildItemMenu(quantity + 9);
			}

			if (isKeyHeld(0x1414)) {
				quantity--;
				if (quantity < 0) {
					quantity = 2;
				}
			} else if (isKeyHeld(0x2940)) {
				quantity++;
				if (quantity > 2) {
					quantity = 0;
				}
			}
			break;
		case 4:
			TextPager.drawSoftKeys(graphics, "确定", "返回");
			TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 30, 150, 4);

			ScreenDraw.drawBorderedRect(graphics, 12, 136, 150, 48, 6907220, 14593146);
			ScreenDraw.drawBorderedRect(graphics, 14, 138, 146, 44, 9600109, 8020827);
			int choice;
			if (messageShown) {
				if ((choice = drawConfirmDialog("设置此技能快捷键", "7键", "9键")) == 1) {
					DialogueData.firstSelection = DialogueData.menuIds[TextPager.getSelectedIndex()];
					// A skill may sit on only one hotkey; assigning it to key 7 clears key 9 and
					// moves key 9's cooldown to key 7 so the remaining time is kept.
					if (DialogueData.firstSelection == DialogueData.secondSelection) {
						DialogueData.secondSelection = -1;
						leftCooldown = rightCooldown;
						rightCooldown = 0;
					}
					TextPager.reset(false);
					messageShown = false;
				} else if (choice == 2) {
					DialogueData.secondSelection = DialogueData.menuIds[TextPager.getSelectedIndex()];
					// The mirror case for key 9 clears key 7 and takes over its cooldown.
					if (DialogueData.firstSelection == DialogueData.secondSelection) {
						DialogueData.firstSelection = -1;
						rightCooldown = leftCooldown;
						leftCooldown = 0;
					}
					TextPager.reset(false);
					messageShown = false;
				}
			} else {
				// A negative menu id marks an empty slot, so the description lookup is skipped and
				// the confirm key will not open the hotkey dialog.
				if (DialogueData.menuIds[TextPager.getSelectedIndex()] < 0) {
					TextPager.drawWrappedText(graphics, "无可用技能。 ", 15597476, 16, 139, 142, 42);
				} else {
					TextPager.drawWrappedText(graphics, DialogueData.swordSkillDescriptions[DialogueData.menuIds[TextPager.getSelectedIndex()]], 15597476, 16, 139, 142, 42);
				}
				// While a page is showing, it turns to the next page on its own whenever
				// stepReached(20) is true.
				if (TextPager.isPageShown() && RandomUtil.stepReached(20)) {
					TextPager.nextPage();
				}

				if (isKeyHeld(0x10000)) {
					TextPager.reset(false);
					TextPager.resetSelection();
					actionMode = 0;
				} else if (isKeyHeld(0xC020)) {
					if (DialogueData.menuIds[TextPager.getSelectedIndex()] >= 0) {
						messageShown = true;
					}
					TextPager.reset(false);
				} else if (isKeyHeld(0x404)) {
					TextPager.reset(false);
					TextPager.pressUp();
				} else if (isKeyHeld(0x900)) {
					TextPager.reset(false);
					TextPager.pressDown();
				}
			}
			break;
		case 5:
			if (!DialogueData.hasItem(0x36)) {
				// With no item 0x36 the tab only shows a notice and takes no list input; the tab
				// and back keys further down still work.
				TextPager.drawOutlinedText(graphics, "未习得天书技能", 0xFFFFFFFF, 204 - Drawable.FONT_HEIGHT >> 1, 15597476, 6764371, 20);
			} else {
				drawListDialog(detailLines, quantity, true, true);
				if (isKeyHeld(0x10000)) {
					actionMode = 0;
					quantity = 0;
				} else if (isKeyHeld(0xC020)) {
					DialogueData.buildItemMenu(quantity);
					actionMode = 4;
				}

				if (isKeyHeld(0x1414)) {
					quantity--;
					if (quantity < 0) {
						// This list wraps over five rows, 0 to 4, and the row index is passed
						// straight to buildItemMenu.
						quantity = 4;
					}
				} else if (isKeyHeld(0x2940)) {
					quantity++;
					if (quantity > 4) {
						quantity = 0;
					}
				}
			}
			break;
		case 6:
			TextPager.drawSoftKeys(graphics, "确定", "返回");
			ScreenDraw.drawBorderedRect(graphics, 12, 30, 150, 24, 7299920, 14658680);
			graphics.setColor(16708041);
			graphics.fillRect(15, 32, 144, 20);
			TextPager.drawOutlinedText(graphics, "已接任务列表", -1, 30 + ((24 - Drawable.FONT_HEIGHT) >> 1), 15597476, 7085131, 20);

			TextPager.drawListMenu(graphics, DialogueData.labelNames, null, null, 12, 55, 150, 5);
			if (messageShown) {
				drawDialogBox(176, 120);
			} else if (isKeyHeld(0x10000)) {
				TextPager.reset(false);
				TextPager.resetSelection();
				actionMode = 0;
			} else if (isKeyHeld(0xC020) && DialogueData.menuIds[TextPager.getSelectedIndex()] >= 0) {
				statusMessage = DialogueData.getTaskSummary(DialogueData.menuIds[TextPager.getSelectedIndex()]);
				messageShown = true;
				TextPager.reset(false);
			} else if (isKeyHeld(0x404)) {
				TextPager.reset(false);
				TextPager.pressUp();
			} else if (isKeyHeld(0x900)) {
				TextPager.reset(false);
				TextPager.pressDown();
			}
			break;
		}

		// While a dialog is open, the keys below must not switch tabs or leave the menu, because
		// they would reuse the key that closed it.
		if (messageShown) {
			return;
		}

		// Leaving the menu frees the menu images, reloads the current chapter's level images and
		// resets every map trigger before going back to screen state 7.
		if (isKeyHeld(0x10000)) {
			tabIndex = 0;
			quantity = 0;
			TextPager.resetSelection();
			TextPager.reset(false);
			releaseImages(false);
			loadLevelImages(chapterId);
			for (int i = 0; i < MapScroller.triggers.length; i++) {
				MapScroller.triggers[i].reset();
			}
			screenState = 7;
		} else if (isKeyHeld(0x1010)) {
			actionMode = 1;
			frameCount2 = 0;
			quantity = 0;
			TextPager.resetSelection();
			TextPager.reset(false);
		} else if (isKeyHeld(0x2040)) {
			actionMode = 2;
			frameCount2 = 0;
			quantity = 0;
			TextPager.reset(false);
		}
	}

	/**
	 * 执行装备合成流程。
	 * 处理装备的合成过程，包括材料检查和金币扣除。
	 */
	private void updateSynthesis() {
		TextPager.drawSoftKeys(graphics, "确定", "返回");
		TextPager.drawOutlinedText(graphics, DialogueData.labelNames[TextPager.getSelectedIndex()], -1, 5 + ((20 - Drawable.FONT_HEIGHT) >> 1), 15597476, 6362880, 20);
		ScreenDraw.drawBorderedRect(graphics, 12, 36, 150, 144, 6907220, 14593146);
		ScreenDraw.drawBorderedRect(graphics, 14, 38, 146, 140, 9600109, 8020827);

		if (messageShown) {
			drawDialogBox(176, 60);
			return;
		}

		int choice = 0;
		// itemCount 1 and 2 page through the requirement text; confirm first shows all lines, and
		// once the last page is passed it moves on to the matching confirm state, 3 or 4.
		if (itemCount == 1) {
			TextPager.drawWrappedText(graphics, DialogueData.describeGroup(DialogueData.getItemStat(DialogueData.menuIds[TextPager.getSelectedIndex()], 7, false)), 15597476, 16, 39, 144, 138);
			if (isKeyHeld(0x10000)) {
				TextPager.reset(false);
				actionMode = 4;
				itemCount = 0;
				return;
			}

			if (isKeyHeld(0xC020)) {
				if (!TextPager.isPageShown()) {
					TextPager.showAllLines();
					return;
				}

				if (!TextPager.nextPage()) {
					TextPager.reset(false);
					itemCount = 3;
					return;
				}
			}
		} else if (itemCount == 2) {
			TextPager.drawWrappedText(graphics, "合成需要" + DialogueData.getItemPrice(DialogueData.menuIds[TextPager.getSelectedIndex()]) + "金币。", 15597476, 16, 39, 144, 138);
			if (isKeyHeld(0x10000)) {
				TextPager.reset(false);
				actionMode = 4;
				itemCount = 0;
				return;
			}

			if (isKeyHeld(0xC020)) {
				if (!TextPager.isPageShown()) {
					TextPager.showAllLines();
					return;
				}

				if (!TextPager.nextPage()) {
					TextPager.reset(false);
					itemCount = 4;
					return;
				}
			}
		} else if (itemCount == 3) {
			if ((choice = drawConfirmDialog("合成" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "？", "确定", "取消")) == 1) {
				if (DialogueData.hasEnoughItems(DialogueData.getItemStat(DialogueData.menuIds[TextPager.getSelectedIndex()], 7, false))) {
					statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "合成成功。";
					DialogueData.addItem(DialogueData.menuIds[TextPager.getSelectedIndex()], 1);
					// The new item is added before the materials are consumed; the equipped slots
					// are then checked again in case a consumed material was equipped.
					DialogueData.consumeItems(DialogueData.getItemStat(DialogueData.menuIds[TextPager.getSelectedIndex()], 7, false));
					// 清除已不再持有的装备
					for (int idx = 1; idx < DialogueData.equippedIds.length; idx++) {
						if (!DialogueData.hasItem(DialogueData.equippedIds[idx])) {
							DialogueData.equippedIds[idx] = -1;
						}
					}
					refreshUnits();
				} else {
					statusMessage = "合成失败，材料不足。";
				}
				TextPager.reset(false);
				messageShown = true;
				itemCount = 6;
				return;
			} else if (choice == 2) {
				itemCount = 0;
				TextPager.reset(false);
				actionMode = 4;
				return;
			}
		} else if (itemCount == 4) {
			if ((choice = drawConfirmDialog("合成" + DialogueData.labelNames[TextPager.getSelectedIndex()] + "？", "确定", "取消")) == 1) {
				// The price is read again for the deduction, so gold never goes negative as long
				// as the price does not change between the two calls.
				if (gold >= DialogueData.getItemPrice(DialogueData.menuIds[TextPager.getSelectedIndex()])) {
					gold -= DialogueData.getItemPrice(DialogueData.menuIds[TextPager.getSelectedIndex()]);
					statusMessage = DialogueData.labelNames[TextPager.getSelectedIndex()] + "合成成功。";
					DialogueData.addItem(DialogueData.menuIds[TextPager.getSelectedIndex()], 1);
					// 清除已不再持有的装备
					for (int idx = 1; idx < DialogueData.equippedIds.length; idx++) {
						if (!DialogueData.hasItem(DialogueData.equippedIds[idx])) {
							DialogueData.equippedIds[idx] = -1;
						}
					}
					refreshUnits();
					itemCount = 6;
				} else {
					statusMessage = "合成失败，金币不足。";
					// Not enough gold leads to state 5, which opens purchase 0 once and then goes
					// on to the finished state.
					itemCount = 5;
				}
				TextPager.reset(false);
				messageShown = true;
				return;
			} else if (choice == 2) {
				itemCount = 0;
				TextPager.reset(false);
				actionMode = 4;
				return;
			}
		} else if (itemCount == 5) {
			Purchase.start(0);
			itemCount = 6;
			TextPager.reset(false);
			return;
		} else if (itemCount == 6) {
			itemCount = 0;
			TextPager.reset(false);
			actionMode = 4;
			return;
		} else {
			if ((choice = drawConfirmDialog("请选择合成方式", "材料", "金币")) == 1) {
				itemCount = 1;
				TextPager.reset(false);
				return;
			} else if (choice == 2) {
				itemCount = 2;
				TextPager.reset(false);
			}
		}
	}

	/**
	 * 绘制标签栏。
	 * 显示当前标签及其左右相邻的标签，首尾循环。
	 */
	private void drawTabBar() {
		TextPager.drawSoftKeys(graphics, "确定", "返回");
		ScreenDraw.drawImageAt(graphics, endingImage, 50, 3);
		// Neighbour tabs wrap at both ends, so this relies on categoryNames having exactly seven
		// entries, indices 0 to 6.
		if (tabIndex > 0) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex - 1], 32 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 39, 9, 11, 11, 0, 0);
		} else if (tabIndex == 0) {
			TextPager.drawOutlinedText(graphics, categoryNames[6], 32 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 39, 9, 11, 11, 0, 0);
		}
		// During a tab slide the centre label uses the neighbour colour; it is highlighted only
		// while the tab is at rest.
		if (actionMode == 1 || actionMode == 2) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex], 72 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 14918185, 6764371, 17);
		} else {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex], 72 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 16239730, 6764371, 17);
		}
		if (tabIndex < 6) {
			TextPager.drawOutlinedText(graphics, categoryNames[tabIndex + 1], 112 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 94, 9, 11, 11, 11, 0);
		} else if (tabIndex == 6) {
			TextPager.drawOutlinedText(graphics, categoryNames[0], 112 + frameCount2, 3 + ((24 - Drawable.FONT_HEIGHT) >> 1), 14918185, 6764371, 17);
			ScreenDraw.drawClippedImage(graphics, arrowImage, 94, 9, 11, 11, 11, 0);
		}
	}

}
