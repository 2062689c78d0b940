/*
 * A background thread drives the game from a small stack of state bytes in actionHistory, checking
 * the top entry every 80 ms. It calls the handler for that state (logo screens, menus, walking on
 * the map, shop, dialog, items, status, tasks, battle and result screens) and then repaints the
 * canvas. Handlers read keys through GameConfig, create or dispose the screen objects held on the
 * shared GameCanvas, and move between screens with pushAction, pushActions and popAction. Walking
 * into a battle or a door saves the hero and items to slot 1 and releases the screens first. The
 * loop ends when the top state is 3, and then the MIDlet is told to end.
 */
import java.io.DataInputStream;

/**
 * GameLoop - Main game loop controller running on a background thread.
 * Handles game logic, state updates, and input processing.
 */
public final class GameLoop implements Runnable
{
  public GameLet midlet = null;
  public GameCanvas gameState = null;
  /**
   * Slot 0 is the current state and slot 1 the one below it. Slot 2 is used only while state 2 is
   * on top. All three start at 0.
   */
  public static byte[] actionHistory = new byte[3];
  /**
   * Holds three ids, unloaded one at a time as logo states 5, 7 and 17 end.
   */
  public static byte[] logoImageIds = new byte[3];
  /**
   * The encounter check in checkSpawn returns false on this map.
   */
  public static byte initMapId = 0x0;
  /**
   * Logo states 5, 7 and 17 advance once actionDelay ms have passed since this time, which
   * resetTimer sets.
   */
  public static long lastActionTime = 0L;
  public static long actionDelay = 1500L;
  /**
   * Copied from the attributes of a hit type-1 trigger in updateGame before mapView is released,
   * so these values outlive the map.
   */
  public static int doorMapId = 0;
  public static int doorRow = 0;
  public static int doorCol = 0;

  // Popup text offset and encounter timing
  public int textOffset = 20;
  /**
   * Only checkSpawn changes these two fields. The timer adds 80 for each moving frame, which
   * matches the loop's 80 ms sleep.
   */
  public int spawnTimer = 0;
  public int spawnInterval = 3000;

  /**
   * Resources are read before the thread starts, so run always sees logoImageIds and initMapId
   * filled. A failed read leaves them at 0.
   */
  public GameLoop(GameLet midlet, GameCanvas gameState)
  {
    this.midlet = midlet;
    this.gameState = gameState;

    // Read the logo image ids (/images/mark)
    DataInputStream in = ResourceUtil.openStream("/images/mark");
    try
    {
      for (int i = 0; i < logoImageIds.length; ++i)
      {
        // Exactly three bytes are read, one for each logo state.
        logoImageIds[i] = in.readByte();
      }
    }
    catch (Exception e)
    {
      // Ignore read errors
    }

    // Called after the try block, so it runs whether or not the read succeeded.
    ResourceUtil.closeStream(in);

    // Load initial map ID (/maps/init)
    in = ResourceUtil.openStream("/maps/init");
    try
    {
      initMapId = in.readByte();
    }
    catch (Exception e)
    {
      // Ignore read errors
    }

    ResourceUtil.closeStream(in);

    // Start the logo sequence, which ends in the main menu
    pushActions((byte) 5, (byte) 4);

    // Launch background game loop thread
    (new Thread(this)).start();
  }

  /**
   * Main game loop - runs until exit action is received.
   * Executes at ~12.5 FPS (80ms per frame).
   */
  @Override
  public final void run()
  {
    byte currentAction;
    // The top state is checked once per pass, so when a handler leaves 3 on top, that pass still
    // repaints and sleeps before the loop exits.
    while (actionHistory[0] != 3)
    {
      currentAction = peekAction(false);

      switch (currentAction)
      {
        // States 1 and 9 both mean walking on the map. The save message from saveGame is cleared
        // 3000 ms after saveGame set saveMessageTime.
        case 1:
        case 9:
          if (GameCanvas.showSaveMessage &&(System.currentTimeMillis() - GameCanvas.saveMessageTime >= 3000L))
          {
            GameCanvas.showSaveMessage = false;
          }

          // The return value is not used here. It only tells whether a transition was pushed.
          updateGame();
          break;
        case 4:
          StageController.update();
          break;
        case 5:
          // Example: from [4,5] after the constructor, once 5 is on top and 1500 ms have passed,
          // the first logo is unloaded and pushActions(7,4) leaves [4,7].
          if (System.currentTimeMillis() - lastActionTime >= actionDelay)
          {
            Images.unloadImage(logoImageIds[0]);
            pushActions((byte) 7, (byte) 4);
          }
          break;
        case 6:
          handleMainMenu();
          break;
        case 7:
          if (System.currentTimeMillis() - lastActionTime >= actionDelay)
          {
            Images.unloadImage(logoImageIds[1]);
            // This second logo step leads on to state 17, and 17 in turn leads on to main-menu
            // state 6.
            pushActions((byte) 17, (byte) 4);
          }
          break;
        case 10:
          handleHelp();
          break;
        case 17:
          if (System.currentTimeMillis() - lastActionTime >= actionDelay)
          {
            Images.unloadImage(logoImageIds[2]);
            pushActions((byte) 6, (byte) 4);
          }
          break;
        case 22:
          handleShopMenu();
          break;
        case 23:
          handleDialog();
          break;
        case 24:
          handleGameMenu();
          break;
        case 25:
          handleStatus();
          break;
        case 26:
          handleTask();
          break;
        case 27:
          handleBuyItems();
          break;
        case 28:
          handleItems();
          break;
        case 29:
          handleBattle();
          break;
        case 30:
          handleBattleResult();
          break;
        case 31:
          handleDefeat();
      }

      // Repaint runs on every pass, whatever the state.
      gameState.repaint();

      try
      {
        // A fixed sleep that does not subtract the time the handler took, so each frame takes at
        // least 80 ms.
        Thread.sleep(80L);
      }
      catch (Exception e)
      {
        // Ignore sleep interruption
      }
    }

    // Exit game - notify MIDlet to terminate
    midlet.notifyDestroyed();
  }

  /**
   * Reset the action timeout timer.
   */
  public static void resetTimer()
  {
    lastActionTime = System.currentTimeMillis();
  }

  private void handleDialog()
  {
    // Close the dialog on a key press once it has finished
    if ((GameConfig.isActionPressed(1, true) || GameConfig.isActionPressed(8, true)) && gameState.dialogPanel.isFinished())
    {
      // Example: from walking [1,1], the shop pushes (1,22), giving [22,1]. Choosing the dialog
      // pushes (1,23), giving [23,1], and this pop gives [1,1]. So closing the dialog returns to
      // walking, not to the shop menu.
      popAction();
    }
  }

  private void handleBattle()
  {
    // Phase 0 waits for the hero's choice, 1 and 2 run the hero's attack, and 3 runs the enemy's
    // turn.
    switch (gameState.player.phase)
    {
    case 0: // Hero's turn - choose an action
      if (GameConfig.isActionPressed(0, true))
      {
        gameState.battleMenu.selectPrevious();
        return;
      }

      if (GameConfig.isActionPressed(1, true))
      {
        gameState.battleMenu.selectNext();
        return;
      }

      if (GameConfig.isActionPressed(8, true))
      {
        // The type byte stored with the selected entry chooses what happens, not its position in
        // the menu.
        switch (gameState.battleMenu.itemTypes[gameState.battleMenu.selected])
        {
        case 9:     // No action
          return;
        case 11:    // Use item
          gameState.itemScreen.setBuyMode(false);
          // Leaves [28,29], so handleItems can see state 29 below it through peekAction(true) and
          // knows an item was used in battle.
          pushActions((byte) 29, (byte) 28);
          break;
        case 14:    // Attack monster
          gameState.player.beginAttack();
        }
      }

      return;
    case 1:  // Hero attacking
    case 2:
      int damage;
      // A popup appears only when updateAttack returns a nonzero value and the phase has already
      // moved to 3. Negative damage gets popup kind 2 in colour 0xff0000. Any other damage gets
      // kind 1 in 0xffff00.
      if ((damage = gameState.player.updateAttack()) != 0 && gameState.player.phase == 3)
      {
        gameState.digitPopups.spawn(-gameState.enemy.takeDamage(damage), gameState.enemy.homeX, gameState.enemy.posY - textOffset, damage < 0 ? 2 : 1, damage < 0 ? 0xff0000 : 0xffff00);
        // The enemy's hp is checked right after takeDamage in the same call, so a killing hit ends
        // the battle before the enemy gets a turn.
        if (gameState.enemy.hp <= 0)
        {
          // Rewards are read before enemy is disposed and set to null.
          int expGain = gameState.enemy.rewardExp;
          int goldGain = gameState.enemy.rewardGold;

          // State 30 is pushed before this call returns, so case 3 does not run again against the
          // nulled enemy.
          gameState.enemy.dispose();
          gameState.enemy = null;

          gameState.player.addMoney(goldGain);
          gameState.player.addKill();

          // gainExp returns true when a level was gained, and that adds a third line to the
          // message.
          boolean levelUp = gameState.player.gainExp(expGain);
          // Saving must come before releaseScreens(false), which disposes player and itemScreen.
          gameState.player.save(1);
          gameState.itemScreen.save(1);

          // Free the battle screens before showing the victory message
          releaseScreens(false);

          // Example: expGain 12 and goldGain 5 give "获得经验：12|获得金钱：5", with "|您升级了！" added after a
          // level up.
          String message = "获得经验：" + expGain + "|获得金钱：" + goldGain;
          if (levelUp)
          {
            message += "|您升级了！";
          }

          // State 30 goes on top of battle state 29; handleBattleResult then leaves 4 current.
          gameState.messageScreen = new PagedText(message, 30);
          // A single push on battle state 29 gives [30,29].
          pushAction((byte) 30);
          return;
        }
      }

      return;
    case 3:  // Monster's turn
      // The enemy's hit lands when update returns nonzero. Phase 0 is set before the hp check, so
      // the hero's turn comes next unless the hero died.
      if ((damage = gameState.enemy.update()) != 0 && gameState.player.phase == 3)
      {
        gameState.digitPopups.spawn(-gameState.player.takeDamage(damage),gameState.player.drawX, gameState.player.baseY - textOffset, damage < 0 ? 2 : 1, damage < 0 ? 0xff0000 : 0xffff00 );
        gameState.player.phase = 0;
        if (gameState.player.hp <= 0)
        {
          // Hero defeated - show death dialog
          releaseScreens(false);
          gameState.messageScreen = new PagedText("您失败了！", 30);
          // From [29,x] this gives [31,29]. The player has just been released by
          // releaseScreens(false), so no save happens on defeat.
          pushAction((byte) 31);
        }
      }
    }
  }

  private void handleItems()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.itemScreen.moveUp();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.itemScreen.moveDown();
    }
    else
    {
      // Orientation swaps the two soft keys. With orientation 0, key 32 uses an item and key 64
      // closes the menu. Otherwise it is the other way round. The same swap appears in the other
      // handlers.
      if ((GameConfig.orientation == 0 && GameConfig.consumeKey(32, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true)))
      {
        // The amount consumeItem returns is passed to heal, and heal's result is shown as a green
        // popup in battle.
        int healed = gameState.player.heal(gameState.itemScreen.consumeItem());
        if (peekAction(true) == 29) // Healing in battle mode
        {
          gameState.digitPopups.spawn(healed, gameState.player.drawX, gameState.player.baseY - textOffset, 1, 0x00ff00);
          gameState.player.phase = 3;  // Monster's turn next
          // From [28,29] this gives [29,29], with phase 3 already set, so the enemy acts on the
          // next frame.
          popAction();
          return;
        }

        // Outside battle, using an item keeps the item menu open.
        return;
      }

      if ((GameConfig.orientation == 0 && GameConfig.consumeKey(64, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(32, true)))
      {
        popAction();  // Close item menu
      }
    }
  }

  private void handleBuyItems()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.itemScreen.moveUp();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.itemScreen.moveDown();
    }
    else if ((GameConfig.orientation == 0 && GameConfig.consumeKey(32, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true)))
    {
      // purchase gets the current money and returns the amount to subtract. Example: money 100 and
      // a return of 30 leave 70. A return of 0 leaves money unchanged.
      gameState.player.money -= gameState.itemScreen.purchase(gameState.player.money);
    }
    else
    {
      if ((GameConfig.orientation == 0 && GameConfig.consumeKey(64, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(32, true)))
      {
        popAction();  // Close item shop
      }
    }
  }

  private void handleStatus()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.statusScreen.prevPage();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.statusScreen.nextPage();
    }
    else if ((GameConfig.orientation == 0 && GameConfig.consumeKey(32, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true)))
    {
      // The screen is disposed and nulled here, and buildStatusText builds a new one each time
      // status is opened.
      gameState.statusScreen.dispose();
      gameState.statusScreen = null;
      popAction();
    }
  }

  private void handleTask()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.taskScreen.prevPage();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.taskScreen.nextPage();
    }
    else if ((GameConfig.orientation == 0 && GameConfig.consumeKey(32, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true)))
    {
      gameState.taskScreen.dispose();
      gameState.taskScreen = null;
      popAction();
    }
  }

  private void handleHelp()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.helpScreen.prevPage();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.helpScreen.nextPage();
    }
    else if (GameConfig.orientation == 0 && GameConfig.consumeKey(32, true))
    {
      // Help has only one closing key per orientation, and closing it returns to the main menu
      // through (6,4).
      gameState.helpScreen.dispose();
      gameState.helpScreen = null;
      pushActions((byte) 6, (byte) 4);
    }
    else
    {
      if (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true))
      {
        gameState.helpScreen.dispose();
        gameState.helpScreen = null;
        pushActions((byte) 6, (byte) 4);
      }
    }
  }

  private void createShopMenu()
  {
    // The menu is built only when shopMenu is null, so it is kept between visits until
    // releaseScreens clears it. Type bytes 7, 8 and 9 are the cases in handleShopMenu.
    if (gameState.shopMenu == null)
    {
      gameState.shopMenu = new ListMenu();
      gameState.shopMenu.fillBackground = false;
      gameState.shopMenu.setAlign(3);
      gameState.shopMenu.addItem("购买道具", (byte) 7);
      gameState.shopMenu.addItem("对话", (byte) 8);
      gameState.shopMenu.addItem("退出", (byte) 9);
    }
  }

  private void createGameMenu()
  {
    if (gameState.gameMenu == null)
    {
      gameState.gameMenu = new ListMenu();
      gameState.gameMenu.fillBackground = false;
      if (GameConfig.orientation == 0)
      {
        gameState.gameMenu.setAlign(36);
      }
      else
      {
        gameState.gameMenu.setAlign(40);
      }

      // Type bytes 10, 13, 11, 12 and 4 are the cases in handleGameMenu. The position of an entry
      // in the menu does not matter.
      gameState.gameMenu.addItem("状态", (byte) 10);
      gameState.gameMenu.addItem("任务", (byte) 13);
      gameState.gameMenu.addItem("物品", (byte) 11);
      gameState.gameMenu.addItem("保存", (byte) 12);
      gameState.gameMenu.addItem("主菜单", (byte) 4);
    }
  }

  private void ensureDialog()
  {
    // The dialog panel is created once and reused until releaseScreens clears it.
    if (gameState.dialogPanel == null)
    {
      gameState.dialogPanel = new Dialog();
    }
  }

  private void handleShopMenu()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.shopMenu.selectPrevious();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.shopMenu.selectNext();
    }
    else if (GameConfig.isActionPressed(8, true))
    {
      switch (gameState.shopMenu.itemTypes[gameState.shopMenu.selected])
      {
      case 7:  // Buy items
        gameState.itemScreen.setBuyMode(true);
        // Gives [27,1], so closing the shop returns to walking, not to the shop menu.
        pushActions((byte) 1, (byte) 27);  // Push item menu
        return;
      case 8:  // Dialog
        ensureDialog();
        // A hero free for a task gets the next one and the task index advances. Otherwise a random
        // dialog page is shown.
        if (gameState.player.canTakeTask())
        {
          // The task index is read before advanceTask runs, so the dialog shows the task just
          // taken.
          gameState.dialogPanel.loadTask(gameState.player.nextTaskIndex());
          gameState.player.advanceTask();
          pushActions((byte) 1, (byte) 23);
        }
        else
        {
          gameState.dialogPanel.pickRandomPage();
          pushActions((byte) 1, (byte) 23);
        }

        return;
      case 9:  // Exit shop
        // From [22,1] the pop gives [1,1].
        popAction();
      }
    }
  }

  private void handleGameMenu()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.gameMenu.selectPrevious();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.gameMenu.selectNext();
    }
    else if ((GameConfig.orientation == 0 && GameConfig.consumeKey(64, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(32, true)))
    {
      // This is a push, not a pop. From [24,1] it gives [1,24]. gameMenu stays allocated until
      // releaseScreens.
      pushAction((byte) 1);  // Close main menu
    }
    else if (GameConfig.consumeKey(16, true) || GameConfig.consumeKey(4096, true))
    {
      // In this menu only keys 16 and 4096 confirm. The soft keys only close it.
      switch (gameState.gameMenu.itemTypes[gameState.gameMenu.selected])
      {
      case 4:  // Return to main menu
        // Player, map and items are disposed here without saving.
        releaseScreens(false);
        pushActions((byte) 6, (byte) 4);
        return;
      case 10:  // Show status
        buildStatusText();
        pushActions((byte) 1, (byte) 25);
        return;
      case 11:  // Show items
        gameState.itemScreen.setBuyMode(false);
        pushActions((byte) 1, (byte) 28);
        return;
      case 12:  // Save game
        // Saves, then pushes walking state 1 so the save message shows on the map.
        saveGame();
        pushAction((byte) 1);
        return;
      case 13:  // Show tasks
        buildTaskText();
        pushActions((byte) 1, (byte) 26);
        return;
      }
    }
  }

  /**
   * Saves map, hero and items to slot 0 and, when all three were stored, starts the 3 s save
   * message.
   */
  private void saveGame()
  {
    boolean saved = gameState.mapView.saveMap(0);
    // With &= both sides are always evaluated, so every save is attempted even after one has
    // failed.
    saved &= gameState.player.save(0);
    saved &= gameState.itemScreen.save(0);
    GameCanvas.showSaveMessage = saved;
    // The time is set even when saving failed. Only a true result turns the message on.
    GameCanvas.saveMessageTime = System.currentTimeMillis();
  }

  /**
   * false releases player and itemScreen too; true keeps them. The other screens are always
   * released, and gc runs last.
   */
  private void releaseScreens(boolean releasePlayer)
  {
    if (gameState.shopMenu != null)
    {
      gameState.shopMenu.clearItems();
      gameState.shopMenu = null;
    }

    if (gameState.gameMenu != null)
    {
      gameState.gameMenu.clearItems();
      gameState.gameMenu = null;
    }

    if (gameState.statusScreen != null)
    {
      gameState.statusScreen.dispose();
      gameState.statusScreen = null;
    }

    if (gameState.taskScreen != null)
    {
      gameState.taskScreen.dispose();
      gameState.taskScreen = null;
    }

    if (!releasePlayer && gameState.player != null)
    {
      gameState.player.dispose();
      gameState.player = null;
    }

    if (gameState.mapView != null)
    {
      gameState.mapView.dispose();
      gameState.mapView = null;
    }

    if (!releasePlayer && gameState.itemScreen != null)
    {
      gameState.itemScreen.release();
      gameState.itemScreen = null;
    }

    if (gameState.dialogPanel != null)
    {
      gameState.dialogPanel.clear();
      gameState.dialogPanel = null;
    }

    // Runs after every reference above has been cleared.
    System.gc();
  }

  private void buildStatusText()
  {
    if (gameState.statusScreen != null)
    {
      // An older status screen is disposed so the stats are read fresh each time.
      gameState.statusScreen.dispose();
      gameState.statusScreen = null;
    }

    StringBuffer builder = new StringBuffer();
    builder.append("等级：" + gameState.player.level);
    builder.append("|金钱：" + gameState.player.money);
    builder.append("|生命值：" + gameState.player.hp + "/" + gameState.player.maxHp);
    builder.append("|攻击力：" + gameState.player.attack);
    builder.append("|防御力：" + gameState.player.defense);
    builder.append("|暴击率：" + gameState.player.critChance);
    builder.append("|经验值：" + gameState.player.exp + "/" + gameState.player.expToNext);
    gameState.statusScreen = new PagedText(builder.toString(), 30);
  }

  private void buildTaskText()
  {
    if (gameState.taskScreen != null)
    {
      gameState.taskScreen.dispose();
      gameState.taskScreen = null;
    }

    StringBuffer builder = new StringBuffer();
    // taskIndex -1 means no active task.
    if (gameState.player.taskIndex == -1)
    {
      builder.append("无任务");
    }
    else
    {
      // Example: kills 3 and killsNeeded 10 give "杀怪个数：3/10".
      builder.append("杀怪个数：" + gameState.player.kills + "/" + gameState.player.killsNeeded);
    }

    gameState.taskScreen = new PagedText(builder.toString(), 30);
  }

  private void handleBattleResult()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.messageScreen.prevPage();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.messageScreen.nextPage();
    }
    else if (GameConfig.orientation == 0 && GameConfig.consumeKey(32, true))
    {
      gameState.messageScreen.dispose();
      gameState.messageScreen = null;

      // From [30,29] this gives [30,30] and then [4,30].
      pushActions((byte) 30, (byte) 4);
    }
    else
    {
      if (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true))
      {
        gameState.messageScreen.dispose();
        gameState.messageScreen = null;
        pushActions((byte) 30, (byte) 4);
      }
    }
  }

  private void handleDefeat()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.messageScreen.prevPage();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.messageScreen.nextPage();
    }
    else if (GameConfig.orientation == 0 && GameConfig.consumeKey(32, true))
    {
      gameState.messageScreen.dispose();
      gameState.messageScreen = null;
      // After a defeat the game goes back to the main menu through (6,4).
      pushActions((byte) 6, (byte) 4);
    }
    else
    {
      if (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true))
      {
        gameState.messageScreen.dispose();
        gameState.messageScreen = null;
        pushActions((byte) 6, (byte) 4);
      }
    }
  }

  private void handleMainMenu()
  {
    if (GameConfig.isActionPressed(0, true))
    {
      gameState.mainMenu.selectPrevious();
    }
    else if (GameConfig.isActionPressed(1, true))
    {
      gameState.mainMenu.selectNext();
    }
    else if (GameConfig.isActionPressed(8, true))
    {
      // The selection is confirmed through a static call on ListMenu, not on the mainMenu
      // instance.
      ListMenu.confirmSelection();
    }
  }

  /**
   * No encounters on the initial map. The timer grows 80 per call and is called only on frames
   * with a direction held. With interval 3000, the 39th moving call (timer 3040) triggers. The
   * next interval comes from randomInRange(2000, 4000).
   */
  private boolean checkSpawn()
  {
    if (gameState.mapView.mapId == initMapId)
    {
      return false;
    }

    // The check comes before the increment, so the frame on which the timer passes the interval
    // returns false, and the next moving frame triggers the encounter.
    if (spawnTimer >= spawnInterval)
    {
      spawnTimer = 0;
      spawnInterval = MathUtil.randomInRange(2000, 4000);
      return true;
    }

    spawnTimer += 80;
    return false;
  }

  private boolean updateGame()
  {
    // && skips checkSpawn on frames with no direction held, so the timer only advances while the
    // hero moves. The map is saved here because the same map is used after the battle.
    if (readDirection(gameState.player) && checkSpawn())
    {
      gameState.mapView.saveMap(1);
      gameState.player.save(1);
      gameState.itemScreen.save(1);
      releaseScreens(false);
      pushActions((byte) 29, (byte) 4);
      return true;
    }

    int[] triggerIndices = null;

    int index = 0;

    // indicesOfType returns null when the map has no type-1 triggers, and then this block is
    // skipped.
    if ((triggerIndices = gameState.mapView.triggers.indicesOfType(0, (byte) 1)) != null)
    {
      // Check each type-1 trigger against the hero's tile
      for (index = 0; index < triggerIndices.length; ++index)
      {
        if (gameState.mapView.triggers.hitTest(triggerIndices[index], gameState.player.mapX, gameState.player.mapY))
        {
          doorMapId = gameState.mapView.triggers.attrA[triggerIndices[index]];
          doorRow = gameState.mapView.triggers.attrB[triggerIndices[index]];
          doorCol = gameState.mapView.triggers.attrC[triggerIndices[index]];
          // Unlike the battle path, the map is not saved here, because doorMapId picks the next
          // map.
          gameState.player.save(1);
          gameState.itemScreen.save(1);
          releaseScreens(false);
          // Gives [4,18].
          pushActions((byte) 18, (byte) 4);
          return true;
        }
      }
    }

    // consumeKey is called first, so the key is taken even when the map has no type-3 triggers.
    if (((GameConfig.consumeKey(16, true)) || GameConfig.consumeKey(4096, true)) && (triggerIndices = gameState.mapView.triggers.indicesOfType(0, (byte) 3)) != null)
    {
      // Calculate hero's focused tile (tile in front of hero based on facing)
      int focusX = gameState.player.mapX;
      int focusY = gameState.player.mapY;

      switch (gameState.player.facing)
      {
      case 0:  // Facing up
        // Example: tileH 16, hero at mapY 64 and facing up give focusY 48. Any facing value other
        // than 0 to 3 leaves the hero's own tile.
        focusY -= gameState.mapView.tileH;
        break;
      case 1:  // Facing down
        focusY += gameState.mapView.tileH;
        break;
      case 2:  // Facing left
        focusX -= gameState.mapView.tileW;
        break;
      case 3:  // Facing right
        focusX += gameState.mapView.tileW;
      }

      // Check each shop trigger for collision with focused tile
      for (index = 0; index < triggerIndices.length; ++index)
      {
        // The test uses one tile-sized rectangle at the tile the hero faces.
        if (gameState.mapView.triggers.hitTestRect(triggerIndices[index], focusX, focusY, gameState.mapView.tileW, gameState.mapView.tileH))
        {
          createShopMenu();
          // Pushes the current state again before 22. From [1,x] this gives [22,1], so a pop
          // returns to walking.
          pushActions(peekAction(false), (byte) 22);  // Push shop menu
          return true;
        }
      }
    }

    if ((GameConfig.orientation == 0 && GameConfig.consumeKey(32, true)) || (GameConfig.orientation != 0 && GameConfig.consumeKey(64, true)))
    {
      createGameMenu();
      pushActions(peekAction(false), (byte) 24);
    }

    return false;
  }

  private static boolean readDirection(Hero hero)
  {
    // Right is checked first, then left, up and down, so only one direction is applied per frame.
    // When no key is held, move(-1) is still called and false is returned.
    if (GameConfig.isActionPressed(4, false))
    {
      hero.move((byte) 3);  // Right
    }
    else if (GameConfig.isActionPressed(2, false))
    {
      hero.move((byte) 2);  // Left
    }
    else if (GameConfig.isActionPressed(0, false))
    {
      hero.move((byte) 0);  // Up
    }
    else if (GameConfig.isActionPressed(1, false))
    {
      hero.move((byte) 1);  // Down
    }
    else
    {
      hero.move((byte) -1);  // No direction
      return false;
    }

    return true;
  }

  public static void pushAction(byte actionType)
  {
    if (actionType == 2)
    {  // State 2 keeps one more history entry and stops the sound
      // Example: [a,b,c] becomes [2,a,b], and popAction then gives [a,b,b].
      actionHistory[2] = actionHistory[1];
      actionHistory[1] = actionHistory[0];
      actionHistory[0] = actionType;
      SoundPlayer.stopPlayer();
    }
    else
    {
      // Slot 2 is left unchanged, so only the state below the new one can be restored.
      actionHistory[1] = actionHistory[0];
      actionHistory[0] = actionType;
    }
  }

  public static void pushActions(byte actionType1, byte actionType2)
  {
    // The first argument ends up below and the second on top. pushActions(6,4) gives [4,6].
    pushAction(actionType1);
    pushAction(actionType2);
  }

  public static byte peekAction(boolean below)
  {
    if (below)
    {
      // Handlers use this to see which state they were pushed over, as handleItems does to detect
      // battle state 29.
      return actionHistory[1];
    }
    else
    {
      return actionHistory[0];
    }
  }

  public static void popAction()
  {
    // A 2 on top means pushAction saved a third entry, so two slots shift back. Otherwise slot 1
    // is copied up and also stays where it was.
    if (actionHistory[0] == 2)
    {
      actionHistory[0] = actionHistory[1];
      actionHistory[1] = actionHistory[2];
    }
    else
    {
      actionHistory[0] = actionHistory[1];
    }
  }
}
