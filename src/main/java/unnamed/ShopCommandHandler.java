/*
 * Turns numeric UI commands into actions on the shared ScreenStack and on static game state held
 * in GameData, GameScreen and FontSettings. The commands come from menus, the item bag, attribute
 * training, save slots and purchase dialogs. onEvent tests the code against a long chain of
 * constants. Many branches build a colored text and push a notice, or a two-button dialog whose
 * button values are further command codes, so a flow moves forward when that dialog later calls
 * onEvent again. Other branches call onEvent directly to chain steps: a passed payment check goes
 * on to 1107, 1134 or 1153, and most failed checks go to 1147. GameData.deviceInfo is shared by
 * the purchase branches, and the one-byte record "r" decides whether command 2105 opens the shop.
 */
package unnamed;

import com.lanmera.BaseScene;
import com.lanmera.Dispatcher;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

/**
 * 菜单、背包、修炼及短信购买流程的指令处理。
 */
public final class ShopCommandHandler extends UiBase {

    /**
     * The stack is handed to UiBase; every branch below works through this.screen rather than
     * through any state of its own.
     */
    public ShopCommandHandler(ScreenStack screen) {
        super(screen);
    }

    /**
     * command is the action code and screen is the element that raised it. Only 1021 and 1136 read
     * screen, so internal chained calls can pass null to every other code. A code that matches no
     * branch does nothing beyond the log line.
     */
    public final void onEvent(int command, BaseScreen screen) {
        // Every command is written to standard output before dispatch, including the ones onEvent
        // chains to itself.
        System.out.println(new StringBuffer().append("\u6267\u884c\u6307\u4ee4").append(command).toString());
        // Code 0 is the value given to the second button of most dialogs built here, so pressing
        // it simply removes the top element.
        if (command == 0)
            { this.screen.popElement(); return; }
        if (command == 2105)
            {
                // The record is null until a purchase writes it. 1132 and 1138 write it as {1}, so
                // the shop opens only when a first byte exists and is nonzero; both other cases
                // show the same notice.
                byte[] readRec = FontSettings.loadRecord("r");
                StringBuffer strBuf = new StringBuffer();
                strBuf.append(TextBox.TAG_COLOR);
                strBuf.append(' ');
                strBuf.append("\u5f53\u524d\u4e3a\u8bd5\u73a9\u7248\u672c,\u5546\u57ce\u529f\u80fd\u5c06\u5728\u8bd5\u73a9\u7248\u672c\u7ed3\u675f\u4e4b\u540e\u5f00\u653e.");
                if (readRec == null) {
                    this.screen.pushNotice((short) 7012, strBuf.toString());
                } else if (readRec[0] != 0) {
                    ShopScreen shop = new ShopScreen();
                    shop.layout();
                    this.screen.insertElement(shop);
                } else {
                    this.screen.pushNotice((short) 7012, strBuf.toString());
                }
            }
            else if (command == 1003) { this.screen.showOverlay(0); }
            else if (command == 1004) {
                // Opening the menu is refused while the scene's message box is showing, so the
                // list never stacks over an open message.
                if (((GameScreen) this.screen.scene).messageBox != null && ((GameScreen) this.screen.scene).messageBox.visible) {
                    return;
                } else {
                    ScreenStack screenStack = this.screen;
                    short widgetId = 1;
                    ChoiceList choiceList = new ChoiceList(widgetId);
                    choiceList.layout();
                    screenStack.insertElement(choiceList);
                    return;
                }
            }
            else if (command == 1005) { this.screen.showOverlay(1); }
            else if (command == 1006) { this.screen.showOverlay(2); }
            else if (command == 1007) { this.screen.showOverlay(3); }
            else if (command == 1008) { this.screen.showOverlay(4); }
            else if (command == 1009) { this.screen.popElement();
                // 1009 first removes the current element and then opens the slot screen under id
                // 9005, the id that 1122 looks up to save.
                SaveSlotScreen saveSlot = new SaveSlotScreen(9005);
                saveSlot.layout();
                this.screen.insertElement(saveSlot); }
            else if (command == 1010) {
                // 1010 opens a slot screen with id 9002 on top of the current element without
                // removing anything.
                SaveSlotScreen saveSlot = new SaveSlotScreen(9002);
                saveSlot.layout();
                this.screen.insertElement(saveSlot);
            }
            else if (command == 1011) { GameData.itemBag = null; GameData.clearPending(); GameData.loadedIdGroups.removeAllElements(); GameScreen.stage = null;
                BaseScene.stopAllSounds(); GameCanvas.getInstance().setScene(new Dispatcher()); }
            else if (command == 1020) {
                // Each bag and training branch acts only while the stack is not interactive, and
                // reads its selection from element 2234, the tab screen showing the list.
                if (!this.screen.isInteractive()) {
                    TabScreen bagTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (bagTab.getSelection() != null) {
                        ActiveBuff bagItem = (ActiveBuff) bagTab.getSelection();
                        // The text shown is the info string whose id is stored as attribute 15 of
                        // the selected item.
                        this.screen.pushNotice((short) 7012, GameData.getInfoText(ActiveBuff.getAttr((short) bagItem.id, 15)));
                    }
                }
            }
            else if (command == 1021) {
                // This branch reads the selection from the screen that raised the command, not
                // from the stack, and looks up the product's text id under key 3.
                if (screen.getSelection() != null) {
                    ProductInfo prod = (ProductInfo) screen.getSelection();
                    ScreenStack screenStack = this.screen;
                    short msgId = 7012;
                    screenStack.pushNotice(msgId, GameData.getInfoText(ProductInfo.getTextId(prod.id, (byte) 3)));
                }
            }
            else if (command == 1022) { this.screen.popElement(); FontSettings.soundOn = false;
                BaseScene.stopAllSounds(); }
            else if (command == 1023) { this.screen.popElement(); FontSettings.soundOn = true;
                ((GameScreen) GameCanvas.getInstance().scene).afterLoad(); }
            else if (command == 1024) { GameScreen.startSaving(); }
            else if (command == 1025) { return; }
            else if (command == 1100) {
                // Using an item removes the top element before Combatant.useItem runs, so any
                // screen that the item pushes lands above the remaining stack.
                if (!this.screen.isInteractive()) {
                    TabScreen bagTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (bagTab.getSelection() != null) {
                        ActiveBuff bagItem = (ActiveBuff) bagTab.getSelection();
                        this.screen.popElement();
                        Combatant.useItem(bagItem);
                    }
                }
            }
            else if (command == 1101) {
                if (!this.screen.isInteractive()) {
                    TabScreen bpTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (bpTab.getSelection() != null) {
                        ActiveBuff bagItem = (ActiveBuff) bpTab.getSelection();
                        // Discarding removes the item from bag 0. Items with id 3 or 4 also empty
                        // active buff slot 0 or 1, so refreshBuffs has to run after this to
                        // recompute the effects.
                        GameData.itemBag[0].removeElement(bagItem);
                        if (bagItem.id == 3) GameData.activeBuffs[0] = null;
                        if (bagItem.id == 4) GameData.activeBuffs[1] = null;
                        GameData.refreshBuffs();
                        BaseScene.showDefaultMessage(
                            GameData.getInfoText(148));
                        // Three elements are removed in a row; if the number of screens opened on
                        // the way to this action changes, this count must change with it.
                        this.screen.popElement();
                        this.screen.popElement();
                        this.screen.popElement();
                    }
                }
            }
            else if (command == 1102) {
                if (!this.screen.isInteractive()) {
                    TabScreen trainTab = (TabScreen) this.screen.findElement((short) 2234);
                    // -1 means no row is selected. Row i maps to buffValues[i], to bag item id i +
                    // 7 and to names[i + 6].
                    if (trainTab.getSelectedIndex() == -1) return;
                    // An attribute already at 99 takes no more training, so a script runs instead
                    // and no item is used.
                    if (GameData.buffValues[trainTab.getSelectedIndex()] >= 99) {
                        this.screen.popElement();
                        ((GameScreen) GameCanvas.getInstance().scene).runScript(10068);
                        return;
                    }
                    ActiveBuff trainItem = GameData.findBagItem(trainTab.getSelectedIndex() + 7);
                    if (trainItem != null) {
                        short currentValue = GameData.buffValues[trainTab.getSelectedIndex()];
                        int buffAmount;
                        // 属性上限为 99，超出部分不消耗
                        if (currentValue + trainItem.count > 99) {
                            buffAmount = 99 - GameData.buffValues[trainTab.getSelectedIndex()];
                            GameData.buffValues[trainTab.getSelectedIndex()] += (short) buffAmount;
                        } else {
                            buffAmount = trainItem.count;
                            GameData.buffValues[trainTab.getSelectedIndex()] += trainItem.count;
                        }
                        // applyBuff receives the amount actually added after capping, not the size
                        // of the item stack.
                        GameData.applyBuff(trainTab.getSelectedIndex(), buffAmount);
                        StringBuffer trainMsg = new StringBuffer();
                        trainMsg.append(TextBox.TAG_COLOR);
                        trainMsg.append(' ');
                        trainMsg.append(ListMenu.labels[trainTab.getSelectedIndex()]);
                        trainMsg.append(GameData.getInfoText(145));
                        trainMsg.append('\n');
                        trainMsg.append(GameData.getInfoText(171));
                        trainMsg.append(GameData.names[trainTab.getSelectedIndex() + 6]);
                        trainMsg.append(buffAmount);
                        trainMsg.append(GameData.getInfoText(172));
                        trainMsg.append('\n');
                        // Rows 0 to 3 get a bonus line from text ids 149 to 152. Any other row
                        // gets the message without a bonus line.
                        if (trainTab.getSelectedIndex() == 0) {
                            trainMsg.append(buildBonusText(0, 149, buffAmount));
                        } else if (trainTab.getSelectedIndex() == 1) {
                            trainMsg.append(buildBonusText(1, 150, buffAmount));
                        } else if (trainTab.getSelectedIndex() == 2) {
                            trainMsg.append(buildBonusText(2, 151, buffAmount));
                        } else if (trainTab.getSelectedIndex() == 3) {
                            trainMsg.append(buildBonusText(3, 152, buffAmount));
                        }
                        // Only the consumed amount is taken off the stack; the item is removed
                        // from bag 0 once its count reaches zero.
                        trainItem.count -= buffAmount;
                        if (trainItem.count == 0) {
                            GameData.itemBag[0].removeElement(trainItem);
                        }
                        // The training list is closed before the result notice is pushed, so the
                        // notice sits where the list was.
                        this.screen.popElement();
                        this.screen.pushNotice((short) 7012, trainMsg.toString());
                        // 所有属性之和等于本次修炼点数时视为首次修炼
                        boolean firstTrain = true;
                        // The sum is taken after the new points are added. It equals buffAmount
                        // only when every other value is zero and this one was zero before.
                        // Example: all zero, train 5, the total is 5, which is not above 5, so
                        // script 10062 runs.
                        int total = 0;
                        for (int z = 0; z < GameData.buffValues.length; z++) {
                            total += GameData.buffValues[z];
                        }
                        if (total > buffAmount) {
                            firstTrain = false;
                        }
                        if (firstTrain) {
                            ((GameScreen) GameCanvas.getInstance().scene).runScript(10062);
                        }
                    } else {
                        // No training item for this row is in the bag. Both buttons of the dialog
                        // send 0, so either one just closes it.
                        this.screen.popElement();
                        StringBuffer errorMsg = new StringBuffer();
                        errorMsg.append(TextBox.TAG_COLOR);
                        errorMsg.append(' ');
                        errorMsg.append(new StringBuffer()
                            .append(GameData.getInfoText(146))
                            .append(GameData.names[trainTab.getSelectedIndex() + 6])
                            .append(GameData.getInfoText(147))
                            .toString());
                        this.screen.pushDialog(
                            new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                            errorMsg.toString(),
                            new short[] { 0, 0 });
                    }
                }
            }
            else if (command == 1103) {
                if (!this.screen.isInteractive()) {
                    TabScreen skillTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (skillTab.getSelectedIndex() != -1) {
                        // The description text id is attribute 52 of the skill at the selected
                        // index.
                        this.screen.pushNotice((short) 7012, GameData.getInfoText(SkillState.getShort((short) skillTab.getSelectedIndex(), (byte) 52)));
                    }
                }
            }
            else if (command == 1105) {
                if (!this.screen.isInteractive()) {
                    TabScreen attrTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (attrTab.getSelectedIndex() != -1) {
                        StringBuffer stringVal = new StringBuffer();
                        stringVal.append(GameData.getInfoText(87 + attrTab.getSelectedIndex()));
                        stringVal.append("\n");
                        stringVal.append(GameData.getInfoText(attrTab.getSelectedIndex() + 173));
                        // Displayed percent = extraTable[0][2i + 1] + buffValues[i] / 5, using
                        // integer division. Example: a base of 3 and a value of 47 show 3 + 9 =
                        // 12%. buildBonusText uses the same formula.
                        stringVal.append(GameData.extraTable[0][2 * attrTab.getSelectedIndex() + 1] + GameData.buffValues[attrTab.getSelectedIndex()] / 5);
                        stringVal.append("%");
                        this.screen.pushNotice((short) 7012, stringVal.toString());
                    }
                }
            }
            else if (command == 1106) { this.screen.popElement(); onEvent(1006, this.screen.overlay); }
            else if (command == 1107) {
                // Revive after a purchase: clears the death state and restores hp and mp to their
                // maximums, resets the body action to 0, recalculates stats and hides and disables
                // the scene layer layout. The stack is then emptied and 1130 shows the success
                // notice. 1129 reaches this branch only after a passed check.
                GameScreen.player.deathState = 0;
                GameScreen.player.active = true;
                GameScreen.player.hp = GameScreen.player.maxHp;
                GameScreen.player.mp = GameScreen.player.maxMp;
                GameScreen.player.body.setAction((short) 0, GameScreen.player.body.frame);
                GameScreen.player.lastLootTick = -1L;
                GameScreen.player.recalcStats();
                GameScreen.player.stunTime = 125;
                GameCanvas.getInstance().scene.layer.layout.visible = false;
                GameCanvas.getInstance().scene.layer.layout.enabled = false;
                GameScreen.player.spawnEffects((short) 0, (byte) 0, (short) 29, 1, 52, 0, null, null);
                this.screen.clearElements();
                onEvent(1130, null); }
            else if (command == 1108) {
                // Opens the slot screen under id 9004, the id that 1121 looks up to load.
                SaveSlotScreen loadSlot = new SaveSlotScreen(9004);
                loadSlot.layout();
                this.screen.insertElement(loadSlot);
            }
            else if (command == 1109) {
                // The label ids pair by position with command codes, so the two entries lead to
                // 1102 (training) and 1105 (attribute percentages).
                ChoiceList storeSlot = new ChoiceList((short) 3);
                storeSlot.layout();
                storeSlot.setLabelIds(new short[] { 123, 105 });
                storeSlot.setValues(new short[] { 1102, 1105 });
                if (this.screen != null) this.screen.insertElement(storeSlot);
            }
            else if (command == 1120) {
                if (!this.screen.isInteractive()) {
                    TabScreen bagTab = (TabScreen) this.screen.findElement((short) 2234);
                    if (bagTab.getSelection() != null) {
                        // This is the item action menu. Its three entries send 1100 (use), 1020
                        // (item text) and 1101 (discard), and it opens only when a bag row is
                        // selected.
                        ChoiceList choiceList = new ChoiceList((short) 2);
                        choiceList.layout();
                        choiceList.setLabelIds(new short[] {104, 105, 106});
                        choiceList.setValues(new short[] {1100, 1020, 1101});
                        if (this.screen != null) {
                            this.screen.insertElement(choiceList);
                        }
                    }
                }
            }
            else if (command == 1121) {
                // Loading requires both the 9004 slot screen and a selected slot. It empties the
                // stack, sets phase 1 and the slot index, and hides the scene layer layout.
                SaveSlotScreen loadSlot = (SaveSlotScreen) this.screen.findElement((short) 9004);
                if (loadSlot != null && loadSlot.getSelection() != null) {
                    this.screen.clearElements();
                    GameScreen.phase = 1;
                    GameScreen.saveSlot = (byte) loadSlot.getSelectedIndex();
                    GameCanvas.getInstance().scene.layer.layout.visible = false;
                    GameCanvas.getInstance().scene.layer.layout.enabled = false;
                    GameScreen.focusActor = null;
                }
            }
            else if (command == 1122) {
                // Saving takes whatever index the 9005 slot screen reports and hands it to
                // GameScreen.startSaving through GameScreen.saveSlot.
                SaveSlotScreen storeSlot2 = (SaveSlotScreen) this.screen.findElement((short) 9005);
                if (storeSlot2 != null) {
                    GameScreen.saveSlot = (byte) storeSlot2.getSelectedIndex();
                    GameScreen.startSaving();
                }
            }
            else if (command == 1123) {
                MapScreen mapScr = (MapScreen) this.screen.findElement((short) 30000);
                // Key code 18 is forwarded to the map screen with id 30000.
                if (mapScr != null) mapScr.handleKey(18, -1);
            }
            else if (command == 1124) { this.screen.popElement(); ((GameScreen) GameCanvas.getInstance().scene).restartChapter(); }
            else if (command == 1125) { return; }
            else if (command == 1126) { StringBuffer strBuf = new StringBuffer();
                strBuf.append(TextBox.TAG_COLOR);
                strBuf.append(' ');
                strBuf.append("\u8d2d\u4e70\"\u7acb\u5373\u590d\u6d3b\",\u751f\u547d\u503c,\u6012\u6c14\u503c\u5168\u6ee1,\u4fe1\u606f\u8d392\u5143,\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1,2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39),\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                this.screen.pushDialog(
                    new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                    strBuf.toString(),
                    new short[] { 1129, 0 }); }
            else if (command == 1129) {
                // deviceInfo is created on first use. A failure in the constructor is only logged,
                // which leaves the field null.
                if (GameData.deviceInfo == null) {
                    try {
                        GameData.deviceInfo = new Manage(MyMIDlet.getInstance());
                    } catch (Exception ex) {
                        System.out.println("\u521d\u59cb\u5316Manage.qqsms\u51fa\u9519...");
                    }
                }
                // Payment mode 1 asks deviceInfo for a message pair; mode 0 builds one from
                // GameData's code pair. Any other mode does nothing.
                if (Manage.getMode() == 1)
                {
                    String[] sms;
                    // A null pair means the query failed, and the failure notice 1147 is shown.
                    if ((sms = GameData.deviceInfo.query(2, 179)) == null) {
                        onEvent(1147, null);
                        System.out.println("\u83b7\u53d6Do\u6307\u4ee4\u5730\u5740\u548c\u5185\u5bb9\u5931\u8d25,\u77ed\u4fe1\u53d1\u9001\u5931\u8d25");
                        return;
                    }
                    // As the log in 1146 shows, index 0 is the message and index 1 the
                    // destination, so this check receives the destination first. The mode 0 branch
                    // passes its pair in stored order.
                    if (!GameData.isValidPair(sms[1], sms[0])) {
                        onEvent(1147, null);
                        return;
                    }
                    // Only a valid pair reaches the revive in 1107.
                    onEvent(1107, null);

                } else if (Manage.getMode() == 0) {
                    String[] codeTable = GameData.getCodePair((byte) 1);
                    String[] codeItem = GameData.buildDeviceInfo(MyMIDlet.instance, codeTable[0], codeTable[1], (byte) 1);
                    if (!GameData.isValidPair(codeItem[0], codeItem[1])) {
                        onEvent(1147, null);
                        return;
                    }
                    onEvent(1107, null);
                }
            }
            else if (command == 1130) { StringBuffer strBuf = new StringBuffer();
                strBuf.append(TextBox.TAG_COLOR);
                strBuf.append(' ');
                strBuf.append("\u8d2d\u4e70\u6210\u529f,\u4f60\u5df2\u7ecf\u6210\u529f\u590d\u6d3b,\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863,\u70b9\u51fb\"\u53f3\u8f6f\u952e\"\u8fd4\u56de\u7ee7\u7eed\u6e38\u620f,\u795d\u60a8\u6e38\u620f\u6109\u5feb!");
                this.screen.pushNotice((short) 7012, strBuf.toString()); }
            else if (command == 1131) {
                StringBuffer strBuf = new StringBuffer();
                strBuf.append(TextBox.TAG_COLOR);
                strBuf.append(' ');
                strBuf.append("\u8d2d\u4e70\u4e4b\u540e,\u91cd\u65b0\u8fdb\u5165\u6e38\u620f\u4e0d\u4f1a\u518d\u6b21\u8981\u6c42\u4ed8\u8d39.");
                this.screen.pushDialog(
                    new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                    strBuf.toString(),
                    new short[] { 1132, 0 });
            }
            else if (command == 1132) {
                String[] sms;
                // This branch does not create deviceInfo itself; it depends on an earlier branch
                // such as 1135 having set it. It uses query key 1, not the key 2 used by the item
                // and revive purchases.
                if ((sms = GameData.deviceInfo.query(1, 179)) == null) {
                    System.out.println("\u83b7\u53d6do\u6a21\u5f0f\u6307\u4ee4\u548c\u5730\u5740\u5931\u8d25,\u8ba1\u8d39\u5931\u8d25");
                    onEvent(1147, null);
                    return;
                }

                if (!GameData.isValidPair(sms[1], sms[0])) {
                    onEvent(1147, null);
                    return;
                }
                // On success the stack is emptied and record "r" is written as {1}. From then on
                // 2105 opens the shop, and 1153 shows the unlock notice.
                this.screen.clearElements();
                FontSettings.writeRecord("r", new byte[] { 1 });
                onEvent(1153, null);
            }
            else if (command == 1133) {
                // This is the first of two messages in mode 0. Record "first" is written as 1 on
                // success and 0 on failure, and success moves on to the second prompt in 1137.
                String[] code = GameData.getCodePair((byte) 0);
                String[] code_table = GameData.buildDeviceInfo(MyMIDlet.instance, code[0], code[1], (byte) 0);
                if (!GameData.isValidPair(code_table[0], code_table[1])) {
                    FontSettings.writeRecord("first", new byte[] { 0 });
                    onEvent(1147, null);
                    return;
                } else {
                    FontSettings.writeRecord("first", new byte[] { 1 });
                    onEvent(1137, null);
                }
            }
            else if (command == 1134)
                { this.screen.popElement(); StringBuffer resedBuf = new StringBuffer();
                resedBuf.append(TextBox.TAG_COLOR);
                resedBuf.append(' ');
                resedBuf.append("\"\u590d\u547d\u4e39\"10\u679a\u8d2d\u4e70\u6210\u529f,\u8bf7\u6ce8\u610f\u53ca\u65f6\u5b58\u6863,\u70b9\u51fb\"\u53f3\u8f6f\u952e\"\u8fd4\u56de\u7ee7\u7eed\u6e38\u620f,\u795d\u60a8\u6e38\u620f\u6109\u5feb!");
                this.screen.pushNotice((short) 7012, resedBuf.toString()); }
            else if (command == 1135) { StringBuffer resedBuf = new StringBuffer();
                resedBuf.append(TextBox.TAG_COLOR);
                resedBuf.append(' ');
                // Same lazy creation of deviceInfo as in 1129, done before the payment mode is
                // read.
                if (GameData.deviceInfo == null) {
                    try {
                        GameData.deviceInfo = new Manage(MyMIDlet.getInstance());
                    } catch (Exception ex) {
                        System.out.println("\u521d\u59cb\u5316Manage.qqsms\u51fa\u9519...");
                    }
                }
                // In mode 1, confirm goes to the single-message purchase 1132. In mode 0, it goes
                // to 1133, the first of two messages. In both modes, return goes to 1139.
                if (Manage.getMode() == 1)
                    { resedBuf.append("\u5f00\u542f<<\u54ea\u5412\u65e0\u53cc>>\u6240\u6709\u5267\u60c5,\u4fe1\u606f\u8d394\u5143,\u9700\u53d1\u9001\u4e00\u6761\u77ed\u4fe1,4\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39),\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                    this.screen.pushDialog(
                        new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                        resedBuf.toString(),
                        new short[] { 1132, 1139 }); }
                else if (Manage.getMode() == 0)
                    { resedBuf.append("\u5f00\u542f<<\u54ea\u5412\u65e0\u53cc>>\u6240\u6709\u5267\u60c5,\u4fe1\u606f\u8d394\u5143,\u9700\u53d1\u9001 2 \u6761\u77ed\u4fe1,2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39),\u5171 2 \u6761,\u5f53\u524d\u7b2c 1 \u6761,\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                    this.screen.pushDialog(
                        new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                        resedBuf.toString(),
                        new short[] { 1133, 1139 }); }
            }
            else if (command == 1136) {
                StringBuffer resedBuf = new StringBuffer();
                resedBuf.append(TextBox.TAG_COLOR);
                resedBuf.append(' ');
                // Only a ShopScreen source is handled. Row 0 gets its price text; any other row
                // gets only the color tag.
                if (screen instanceof ShopScreen) {
                    switch (screen.getSelectedIndex()) {
                        case 0:
                            resedBuf.append("\u7acb\u5373\u83b7\u5f97\"\u590d\u547d\u4e39\"10\u679a.\u4fe1\u606f\u8d392\u5143,\u53d1\u9001\u4e00\u6761\u77ed\u4fe1,2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39),\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                            break;
                        default:
                            break;
                    }
                    ScreenStack screenStack = this.screen;
                    String[] texts = GameData.softKeyLabels;
                    String text = resedBuf.toString();
                    short[] widgets = new short[] {1146, 0};
                    short alignment = 0;
                    // The panel is built directly rather than through pushDialog so that its owner
                    // can be set to the shop; 1146 reads that owner back from the top of the
                    // stack.
                    DialogPanel dialogPanel = new DialogPanel(text, texts, widgets, (byte) alignment);
                    dialogPanel.owner = screen;
                    screenStack.push(dialogPanel);
                }
            }
            else if (command == 1137) { this.screen.popElement(); StringBuffer resedBuf = new StringBuffer();
                // The previous dialog is removed before the second-message prompt is pushed;
                // confirm sends 1138.
                resedBuf.append(TextBox.TAG_COLOR);
                resedBuf.append(' ');
                resedBuf.append("\u5f00\u542f<<\u54ea\u5412\u65e0\u53cc>>\u6240\u6709\u5267\u60c5,\u4fe1\u606f\u8d394\u5143,\u9700\u53d1\u9001 2 \u6761\u77ed\u4fe1,2\u5143/\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39),\u5171 2 \u6761,\u5f53\u524d\u7b2c 2 \u6761,\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                this.screen.pushDialog(
                    new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                    resedBuf.toString(),
                    new short[] { 1138, 1139 }); }
            else if (command == 1138) {
                String[] code = GameData.getCodePair((byte) 0);
                String[] code_table = GameData.buildDeviceInfo(MyMIDlet.instance, code[0], code[1], (byte) 0);
                // If the second message fails, a retry dialog leads back to 1137. This branch does
                // not go to 1147 or write "first".
                if (!GameData.isValidPair(code_table[0], code_table[1])) {
                    StringBuffer resedBuf = new StringBuffer();
                    resedBuf.append(TextBox.TAG_COLOR);
                    resedBuf.append(' ');
                    resedBuf.append("\u4eb2\u7231\u7684\u73a9\u5bb6,\u7b2c\u4e8c\u6761\u77ed\u4fe1\u53d1\u9001\u5931\u8d25,\u6211\u4eec\u5df2\u7ecf\u8bb0\u5f55\u77ed\u4fe1\u53d1\u9001\u60c5\u51b5,\u70b9\u51fb\u5de6\u8f6f\u952e\u91cd\u8bd5.");
                    this.screen.pushDialog(
                        new String[] { "\u91cd\u8bd5", "\u8fd4\u56de" },
                        resedBuf.toString(),
                        new short[] { 1137, 1139 });
                    return;
                } else { this.screen.clearElements();
                    // This branch unlocks in the same way as 1132: the record "r" is set to {1},
                    // then the 1153 notice follows.
                    FontSettings.writeRecord("r", new byte[] { 1 });
                    onEvent(1153, null); }
            }
            else if (command == 1139) { StringBuffer shopMsg = new StringBuffer();
                shopMsg.append(TextBox.TAG_COLOR);
                shopMsg.append(' ');
                // Confirm leads to 1011, which quits to the main dispatcher.
                shopMsg.append("\u662f\u5426\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355?");
                this.screen.pushDialog(
                    new String[] { "\u786e\u8ba4", "\u8fd4\u56de" },
                    shopMsg.toString(),
                    new short[] { 1011, 0 }); }
            else if (command == 1145) { this.screen.popElement(); ShopScreen repeatShop = new ShopScreen(); repeatShop.layout(); this.screen.insertElement(repeatShop); }
            else if (command == 1146) {
                ScreenStack screenStack = this.screen;
                // 栈顶为购买确认框，其 owner 是发起购买的商城界面
                BaseScreen currentScreen = screenStack.elements != null && !screenStack.elements.isEmpty()
                        ? (BaseScreen) screenStack.elements.elementAt(screenStack.elements.size() - 1) : null;
                ShopScreen shop = (ShopScreen) currentScreen.owner;
                if (GameData.deviceInfo == null) {
                    // This creation has no try/catch, unlike the ones in 1129 and 1135.
                    GameData.deviceInfo = new Manage(MyMIDlet.getInstance());
                }
                System.out.println(new StringBuffer().append("\u652f\u4ed8\u6a21\u5f0f\uff1a").append(Manage.getMode()).toString());
                // Only shop row 0 is a purchase; every other row leaves the switch without doing
                // anything.
                switch (shop.getSelectedIndex()) {
                    case 0:
                        if (Manage.getMode() == 1) {
                            String[] pay = GameData.deviceInfo.query(2, 179);
                            if (pay == null) {
                                System.out.println("\u83b7\u53d6\u6307\u4ee4\u548c\u63a5\u5165\u53f7\u5931\u8d25,\u4ed8\u8d39\u5931\u8d25...");
                                onEvent(1147, null);
                                return;
                            }
                            System.out.println("doMsg = " + pay[0] + ",doDest = " + pay[1]);	// 短信指令与接入号
                            if (GameData.isValidPair(pay[1], pay[0])) {
                                int i = 0;
                                // The loop adds ten copies of bag item 3, then saves everything,
                                // shows 1134 and breaks. The break below it then leaves the
                                // switch.
                                do {
                                    if (i < 10) {
                                        GameData.addBagItem(3, 0);
                                        i++;
                                    } else {
                                        GameData.saveAll();
                                        onEvent(1134, null);
                                        break;
                                    }
                                } while (true);
                                break;
                            }
                            onEvent(1147, null);
                            return;
                        }
                        if (Manage.getMode() == 0) { String[] strs = GameData.getCodePair((byte) 2);
                            String[] codeItem = GameData.buildDeviceInfo(MyMIDlet.instance, strs[0], strs[1], (byte) 2);
                            // A null pair is only logged here before the check reads it.
                            if (codeItem == null) { System.out.println("smsInfoNull"); }
                            if (GameData.isValidPair(codeItem[0], codeItem[1])) {
                                // Ten copies of item 3 are added and saved at once, so the
                                // purchase survives a quit without a manual save.
                                for (int j = 0; j < 10; j++) { GameData.addBagItem(3, 0); } GameData.saveAll();
                                onEvent(1134, null);
                                return;
                            }
                            onEvent(1147, null); }
                        break;
                    default:
                        break;
                }
            }
            else if (command == 1147) { StringBuffer buyBuf = new StringBuffer();
                buyBuf.append(TextBox.TAG_COLOR);
                buyBuf.append(' ');
                buyBuf.append("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25...");
                this.screen.pushNotice((short) 7012, buyBuf.toString()); }
            else if (command == 1152) { StringBuffer buyBuf = new StringBuffer();
                buyBuf.append(TextBox.TAG_COLOR);
                buyBuf.append(' ');
                buyBuf.append("<<\u54ea\u5412\u65e0\u53cc>>\u8bd5\u73a9\u5173\u5361\u5df2\u7ecf\u7ed3\u675f,\u5982\u7ee7\u7eed\u6e38\u620f,\u8bf7\u8d2d\u4e70\u6240\u6709\u5173\u5361,\u662f\u5426\u786e\u8ba4\u8d2d\u4e70?");
                // The trial-end prompt leads to the full unlock flow 1135, or to 1139 to go back
                // to the main menu.
                this.screen.pushDialog(
                    GameData.softKeyLabels,
                    buyBuf.toString(),
                    new short[] { 1135, 1139 }); }
            else if (command == 1153) { this.screen.clearElements(); StringBuffer buyBuf = new StringBuffer();
                buyBuf.append(TextBox.TAG_COLOR);
                buyBuf.append(' ');
                buyBuf.append("<<\u54ea\u5412\u65e0\u53cc>>\u540e\u7eed\u6240\u6709\u5267\u60c5\u6210\u529f\u5f00\u542f,\u518d\u6b21\u8fdb\u5165\u6e38\u620f\u4e0d\u4f1a\u63d0\u793a\u4ed8\u8d39,\u70b9\u51fb\"\u53f3\u8f6f\u952e\"\u8fd4\u56de\u7ee7\u7eed\u6e38\u620f,\u795d\u60a8\u6e38\u620f\u6109\u5feb!");
                this.screen.pushNotice((short) 7012, buyBuf.toString()); }
            else if (command == 1154) {
                StringBuffer backBuf = new StringBuffer();
                backBuf.append(TextBox.TAG_COLOR);
                backBuf.append(' ');
                backBuf.append("\u786e\u5b9a\u76f4\u63a5\u8fd4\u56de\u4e3b\u83dc\u5355\u4e48?");
                // Confirm leads to 1011; return sends 0 and only closes the dialog.
                this.screen.pushDialog(
                    GameData.softKeyLabels,
                    backBuf.toString(),
                    new short[] { 1011, 0 });
            }
            else if (command == 1155) { StringBuffer skillBuf = new StringBuffer();
                skillBuf.append(TextBox.TAG_COLOR);
                skillBuf.append(' ');
                skillBuf.append("\u5f53\u524d\u4e3a\u8bd5\u73a9\u7248\u672c,\u4f60\u5c06\u56de\u5230\u5173\u5361\u7b2c\u4e00\u5f20\u5730\u56fe\u590d\u6d3b,\u662f\u5426\u786e\u8ba4\u590d\u6d3b?");
                // Confirm leads to 1156, the revive at the start of the chapter.
                this.screen.pushDialog(
                    GameData.softKeyLabels,
                    skillBuf.toString(),
                    new short[] { 1156, 0 }); }
            else if (command == 1156) {
                // Unlike 1107, this moves the player back to the start of the chapter, spawns the
                // effect before the state reset, leaves stunTime alone and pushes no notice.
                this.screen.clearElements();
                GameScreen gs = (GameScreen) GameCanvas.getInstance().scene;
                gs.returnToChapterStart();
                GameScreen.player.spawnEffects((short) 0, (byte) 0, (short) 29, 1, 52, 0, null, null);
                GameScreen.player.deathState = 0;
                GameScreen.player.active = true;
                GameScreen.player.hp = GameScreen.player.maxHp;
                GameScreen.player.mp = GameScreen.player.maxMp;
                GameScreen.player.body.setAction((short) 0, GameScreen.player.body.frame);
                GameScreen.player.lastLootTick = -1L;
                GameScreen.player.recalcStats();
                GameCanvas.getInstance().scene.layer.layout.visible = false;
                GameCanvas.getInstance().scene.layer.layout.enabled = false;
            }
    }

    /**
     * 拼出修炼后某项属性的加成说明。
     */
    private static String buildBonusText(int index, int textId, int multiplier) {
        // The result is a text-id prefix, then the gain, then a second line showing the
        // attribute's new total percent.
        StringBuffer sb = new StringBuffer();
        sb.append(GameData.getInfoText(textId));
        // Each trained point counts as 2 percent, so a buffAmount of 4 prints 8%.
        sb.append(multiplier * 2);
        sb.append("%\n");
        sb.append(GameData.getInfoText(index + 173));
        // This is the same formula as 1105 and reads the value after training. Example: base 3,
        // new value 99, gives 3 + 19 = 22%.
        sb.append(GameData.extraTable[0][index * 2 + 1] + GameData.buffValues[index] / 5);
        sb.append("%");
        return sb.toString();
    }
}
