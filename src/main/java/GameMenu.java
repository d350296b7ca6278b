/*
 * Runs the game-over, exit and rank screens. Each show*Form method builds a form with two
 * commands, registers this object as listener and makes the form current, and commandAction then
 * reacts to whichever command pair was created last. The constructor picks a set of code strings
 * from gatewayId. sendSms sends a text message. saveStage and checkNextStage keep the reached
 * stage as the single byte of record 1 in the STAGE record store, and checkNextStage uses
 * noNextStage to decide whether to prompt for the next stage.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMenu implements CommandListener{
  
  public GameMenu(){
    // Field initializers run before this body, so with gatewayId at its initial 5550103 the third
    // branch supplies the codes. A gatewayId matching no branch leaves every code null. The
    // leading and trailing spaces in each literal stay part of the code.
    if (gatewayId.compareTo("5550101") == 0) {
      productId = "PRODUCT_ID_1 ";
      orderId = "ORDER_CODE_1 ";
      buyArmId = "ORDER_CODE_2 ";
      reviveId = "ORDER_CODE_2 ";
      reviveIdAlt = "ORDER_CODE_2 ";
    } else if (gatewayId.compareTo("5550102") == 0) {
      productId = "PRODUCT_ID_2";
      orderId = "ORDER_CODE_3 ";
      buyArmId = "ORDER_CODE_4 ";
      reviveId = "ORDER_CODE_4 ";
    } else if (gatewayId.compareTo("5550103") == 0) {
      productId = "PRODUCT_ID_3 ";
      orderId = " 00010 ";
      buyArmId = " 00002 ";
      reviveId = " 00001 ";
    } else if (gatewayId.compareTo("5550104") == 0) {
      productId = "PRODUCT_ID_4";
      orderId = "00010 ";
      buyArmId = "00002 ";
      reviveId = "00001 ";
    } else if (gatewayId.compareTo("5550105") == 0) {
      productId = "PRODUCT_ID_5";
      orderId = "ORDER_CODE_5";
      buyArmId = "ORDER_CODE_6";
      reviveId = "ORDER_CODE_7";
    }
            
    System.out.println("gateWay="+gatewayId+"_productID="+productId+"_orderID="+orderId+"_buyArmID="+buyArmId+"_reviveID"+reviveId);
    
  }
  
  /**
   * Commands are compared by identity. Each show*Form call replaces rankCommand and reviveOrExitCommand,
   * so only the most recently created pair matches.
   */
  public void commandAction(Command command, Displayable displayable) {
    // Events from a form that is no longer on screen are ignored, so a command pressed after
    // another screen took over does nothing.
    if (displayable == GameMidlet.display.getCurrent()) {
      if (command == rankCommand) {
        // Rank on any of the three forms first persists the current stage, then hands the display
        // back to GameMidlet.gameScreen.
        saveStage();
        submitted = false;
        GameMidlet.display.setCurrent(GameMidlet.gameScreen);
      } else if (command == reviveOrExitCommand) {
        if (displayable == nameForm) {
          // Only the name form offers 复活, so identity with nameForm selects the revive path; the
          // same command field on the other forms means quit.
          GameMidlet.reviveParty();
        } else {
          // 取消 on the exit form and 退出 on the rank form quit the game directly, as they say.
          GameMidlet.exit();
        }
      }
    }
  }
  
  public boolean sendSms(String destination, String content) {//send sms
    MessageConnection conn = null;
    boolean successFlag = true;
    try {
      String sendAddress = "sms://" + destination;
      conn = (MessageConnection) Connector.open(sendAddress);
      TextMessage tmsg = (TextMessage) conn.newMessage("text");
      tmsg.setAddress(sendAddress);
      tmsg.setPayloadText("LSO" + content);
      conn.send(tmsg);
    } catch (Throwable ex) {
      successFlag = false;
    }
    // conn stays null when Connector.open failed, so only a connection that was actually opened is
    // closed.
    if (conn != null) {
      try {
        conn.close();
      } catch (Exception e) {
        return false;
      }
    }
        
    return successFlag;
  } //sendSms end
  
  public void showNameForm() {
    nameForm = new Form("游戏结束");
    // The field accepts at most 10 characters and is reachable only through nameForm, since no
    // field of this class keeps it.
    TextField nameField = new TextField("输入玩家名字:", "", 10, TextField.ANY);
    nameForm.append(nameField);
    nameForm.append(
      "点击排名将获得系统战绩评估并退出，资费1元；点击复活人物将在原地满血复活，资费1元。");
    rankCommand = new Command("排名", Command.OK, 1);
    reviveOrExitCommand = new Command("复活", Command.BACK, 1);
    nameForm.addCommand(rankCommand);
    nameForm.addCommand(reviveOrExitCommand);
    nameForm.setCommandListener(this);
    GameMidlet.display.setCurrent(nameForm);
  }
  
  public void showExitForm() {
    exitForm = new Form("是否退出游戏？");
    exitForm.append(
      "点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元。");
    rankCommand = new Command("排名", Command.OK, 1);
    reviveOrExitCommand = new Command("取消", Command.CANCEL, 1);
    exitForm.addCommand(rankCommand);
    exitForm.addCommand(reviveOrExitCommand);
    exitForm.setCommandListener(this);
    GameMidlet.display.setCurrent(exitForm);
  }
  
  /**
   * Writes stage as the single byte of record 1, creating the STAGE store if needed. When the
   * store is empty, stage is reset to 1 before the first record is added, and RMS gives that first
   * record ID 1, which later calls overwrite. Failures are printed and otherwise ignored.
   */
  public void saveStage() {
    try {
      RecordStore rs = RecordStore.openRecordStore("STAGE", true);
      
      stageRecord[0] = stage;
      
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, stageRecord, 0, stageRecord.length);
      } else {
        stage = 1;
        stageRecord[0] = 1;
        rs.addRecord(stageRecord, 0, stageRecord.length);
      }
      
      rs.closeRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Compares stage with the stored byte as signed bytes. Only a stage above both the stored value
   * and 5 clears noNextStage and is written back. For example, stored 6 and stage 7 store 7 and
   * show the prompt, while stored 3 and stage 4 set noNextStage because 4 is not above 5.
   */
  public void checkNextStage() {
    try {
      RecordStore rs = RecordStore.openRecordStore("STAGE", true);
      if (rs.getNumRecords() > 0) {
        stageRecord = rs.getRecord(1);
        
        if (stage > stageRecord[0] && stage > 5) {
          noNextStage = false;
          stageRecord[0] = stage;
          rs.setRecord(1, stageRecord, 0, stageRecord.length);
          
        } else {
          noNextStage = true;
        }
      } else {
        // An empty store gets stage as its first record, and noNextStage keeps its previous value.
        stageRecord[0] = stage;
        rs.addRecord(stageRecord, 0, stageRecord.length);
        
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
    
    // Record store errors are swallowed above, so after a failure noNextStage keeps whatever value
    // it had before the call.
    if (!noNextStage) {
      GameMidlet.gameScreen.showPendingText(
        "您想进入下一关吗？点击确定发送短信进入下一关，点击取消退出游戏。发送成功收费1元。请按任意键！", 5);
      
    }
  }
  
  /**
   * Follows the pattern of showNameForm, but its EXIT command reaches GameMidlet.exit() in
   * commandAction because this form is not nameForm.
   */
  public void showRankForm() {
    rankForm = new Form("排名");
    rankForm.append(
      "点击排名将获得战绩评估，资费1元；点击退出将退出游戏。");
    rankCommand = new Command("排名", Command.OK, 1);
    reviveOrExitCommand = new Command("退出", Command.EXIT, 1);
    rankForm.addCommand(rankCommand);
    rankForm.addCommand(reviveOrExitCommand);
    rankForm.setCommandListener(this);
    GameMidlet.display.setCurrent(rankForm);
  }
  
  Command reviveOrExitCommand;
  Command rankCommand;
  Form nameForm;
  Form rankForm;
  Form exitForm;
  Form endGameForm;
  String productId;
  String gatewayId = "5550103";
  String extraCode;
  String buyArmId;
  String reviveIdAlt;
  String orderId;
  String reviveId;
  /**
   * true suppresses the next-stage prompt; within this class only checkNextStage changes it.
   */
  boolean noNextStage = true;
  boolean submitted = false;
  /**
   * One-byte buffer for record 1; checkNextStage replaces it with the array returned by getRecord.
   */
  byte[] stageRecord = new byte[1];
  /**
   * Stage value written to the store; within this class only saveStage assigns it, setting it to 1
   * when the store is empty.
   */
  byte stage = 0;
  int stageCounter = 0;
  
}
