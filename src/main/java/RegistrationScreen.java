/*
 * Gates the game behind a code check kept in the record store "Reg", where record 1 holding
 * "Success" means registered. An unregistered user goes from the purchase form to a menu, which
 * can buy a code, enter it, show help or return. The verify form's OK starts a VerifyThread for
 * this screen. authenticate sends the entered code through AuthConnection and shows a message for
 * each failing result code. On code 0 it instead writes the record, drops its screens and
 * re-enters the game. commandAction routes every command by which screen raised it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RegistrationScreen implements CommandListener {
    GameMIDlet midlet;
    /**
     * Both commands are shared by resultForm and verifyForm and are matched by identity in
     * commandAction.
     */
    Command okCommand     = new Command("确定", Command.OK, 1);
    Command cancelCommand = new Command("取消", Command.CANCEL, 1);  
    /**
     * Reused for the purchase prompt, the help text and every authentication result.
     */
    Form resultForm;
    Form verifyForm;
    TextField codeField;
    
    List menuList;
    /**
     * Order must match the switch cases 0 to 3 in commandAction.
     */
    String[] menuItems = {
    		"购买验证码", "游戏验证", "帮助", "返回主菜单" };
    String helpText =  "一、买验证码帮助: \n" +
            		   "1、验证码是通过手机上网购买的，如果手机提示您连接网络，请确定。\n" +
    		           "2、购买验证码同时会开通手机钱包，开通手机钱包是免费的。 \n   所以您可能会收到短信告知您的钱包密码。这条短信也是免费的。\n" +
    		           "3、买验证码的时候，需要您登陆到某个移动梦网的页面进行扣费，扣费完毕后，您会得到验证码。\n" +
    		           "   验证码为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n\n" +
    		           "二、游戏验证帮助：\n" +
    		           "1、 游戏验证里，直接给一个输入框，只能输入数字格式。\n   点确定后，进行联网，联网后锁键盘，不允许有任何操作，直到服务器返回验证结果 \n" +
    		           "2、联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n" +
    		           "3、如果验证失败请检查验证码的输入是否有误。\n" +
    		           "4、一个验证码只能使用一次，多次使用将无效。\n"; 
                       
    String paymentUrl =  "http://wap.payment.example/payment/08A.jsp?cid=01&aid=YOUR_APP_ID&uid=samplevendor";
    String authUrl = "wap.payment.example/spi/auth/auth1.jsp";

public RegistrationScreen(GameMIDlet midlet) {
        this.midlet = midlet;
    }
    
    public void showPurchaseForm(){
        resultForm = new Form("请购买验证码");
        resultForm.append("本游戏资费为4元终身畅玩。");
        resultForm.append("点击确定转入验证码系统。");
        resultForm.addCommand(cancelCommand);
        resultForm.addCommand(okCommand);
        resultForm.setCommandListener(this);
        midlet.display.setCurrent(resultForm);
    }

    public void showMenu() {
        // An IMPLICIT list reports a selection as List.SELECT_COMMAND.
        menuList = new List("验证系统",List.IMPLICIT, menuItems, null);
        midlet.display.setCurrent(menuList);
        menuList.setCommandListener(this);
    }
    
    public boolean isRegistered() {
        try {	
            // With create set to false, a missing store throws a RecordStoreException, and so does
            // an empty store at getRecord(1); both end in false.
            RecordStore recordStoreResult = RecordStore.openRecordStore("Reg", false); 
            
            if (null != recordStoreResult) {
                String result = new String(recordStoreResult.getRecord(1));
                if(result.equals("Success")){
                    recordStoreResult.closeRecordStore();
                    return true;
                }
            }         
        } catch (RecordStoreException ex) {
        }
        return false;
    }
    
    public void authenticate(){
       // The code is read from codeField only when the request is sent, so the verify form must
       // exist before this runs.
       auth.core.AuthRequest request = new auth.core.AuthRequest() {
          public String getServiceName() { return "Handinfo"; }           
          public String getAppId() { return "YOUR_APP_ID"; }      
          public String getUserId() { return "samplevendor"; }
         
          //设置验证码
          public String getAuthCode() { return codeField.getString(); }
       };
       
       auth.core.AuthResult result = null;
              
       // 取得AuthConnection实例
       auth.core.net.AuthConnection authConnection = (((auth.core.net.AuthConnection) auth.core.net.AuthConnection.getInstance()));
       // 设置认证的URL
       authConnection.setUrl(authUrl);
       // 设置超时时间
       authConnection.setTimeout(2);
       // 发起认证
       try {
          // An IOException leaves result null, which is reported like a network failure.
          result = authConnection.send(request);
       } catch (IOException e) {
       }
     
       // 判断认证的结果
       if (result == null) {
          //网络异常
          resultForm.deleteAll();
          resultForm.append("网络失败");
          midlet.display.setCurrent(resultForm);
       } else if(result.getResultCode() == 0) {
          // 认证成功
          try{
                // Creates the store if needed; the first record of a new store gets ID 1, the one
                // isRegistered reads.
                RecordStore recordStoreResult = RecordStore.openRecordStore("Reg", true);
                
                if (null != recordStoreResult) {
                    byte[] key = "Success".getBytes();
                    recordStoreResult.addRecord(key, 0, key.length);
                    recordStoreResult.closeRecordStore();
                }         
            } catch (RecordStoreException ex) {
            }
                
          //认证成功，调用业务处理流程
          clear();
          midlet.enterGame();
       }else if(result.getResultCode() == -1){
          //用户认证失败
          resultForm.deleteAll();
          // Result -1 lists user failures, -2 reports billing failure, -3 network failure, and any
          // other code a generic failure.
          resultForm.append("用户认证失败，包括:");
          resultForm.append("1)用户不存在;");
          resultForm.append("2)密码错误");
          midlet.display.setCurrent(resultForm);
          
       } else if(result.getResultCode() == -2){
          //计费认证失败
          resultForm.deleteAll();
          resultForm.append("计费认证失败");
          midlet.display.setCurrent(resultForm);
         
       } else if(result.getResultCode() == -3){
          //网络异常
          resultForm.deleteAll();
          resultForm.append("网络失败");
          midlet.display.setCurrent(resultForm);
       } else {
          //失败
          resultForm.deleteAll();
          resultForm.append("失败");
          midlet.display.setCurrent(resultForm);
       }        
    }
    
    public void clear(){
        okCommand = null;
        cancelCommand = null;
        resultForm = null;
        verifyForm = null;
        codeField = null;
        menuList = null;
        menuItems = null;
        paymentUrl = null;
        authUrl = null;
        helpText = null;
    }

    public void commandAction(Command c, Displayable d) {
        if (d == resultForm) {
            if (c == okCommand) {
                showMenu();        
            } else if (c == cancelCommand) {
                // Leaving while still unregistered makes enterGame call showPurchaseForm again
                // with a fresh form.
                resultForm = null;
                midlet.enterGame();
            }
            
        } else if (d == menuList) {
            
           if ( c == List.SELECT_COMMAND) {
             int index = menuList.getSelectedIndex();
             switch(index){
                case 0:
                    try {
                        // Any exception from opening the purchase page is ignored and the menu
                        // stays shown.
                        midlet.platformRequest(paymentUrl);
                    } catch(Exception e) {
                    } 
                    break;

                case 1: 
                    verifyForm = new Form("验证：");
                    // Numeric and limited to 12 characters, the code length given in the help
                    // text.
                    codeField = new TextField("验证码：", "", 12, TextField.NUMERIC);
                    verifyForm.append(codeField);
                    verifyForm.addCommand(cancelCommand);
                    verifyForm.addCommand(okCommand);
                    verifyForm.setCommandListener(this);
                    midlet.display.setCurrent(verifyForm);

                    break;
                case 2:
                    // Help reuses resultForm, so its OK leads back to the menu and its cancel
                    // re-enters the game.
                    resultForm.deleteAll();
                    StringItem stringItem = new StringItem(null, helpText);
                    resultForm.append(stringItem);
                    midlet.display.setCurrent(resultForm);
                    break; 
                case 3:
                    // Unregistered, this brings back the purchase form.
                    midlet.enterGame();
                    break; 
             }           
           }
        } else if (d == verifyForm) {
            if (c == okCommand) {
                VerifyThread vt = new VerifyThread(this);
                verifyForm.deleteAll();
                verifyForm.setTitle("验证中");
                verifyForm.append("请等候.......");
                // Removing OK before start() stops a second verification from being launched while
                // the first is pending.
                verifyForm.removeCommand(okCommand);
                vt.start();
                
            } else if (c == cancelCommand) {
                // Cancel leaves the entered code and returns to a rebuilt menu.
                showMenu();
            } 
        }
    }
}
