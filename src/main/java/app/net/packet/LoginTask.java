/*
 * Runs one register or login exchange with the game server on its own thread, chosen by the mode
 * passed to the constructor. run first calls a send method, which opens an HTTP POST through
 * openConnection, writes a shared header and then a command-specific body, and leaves the
 * connection in the connection field. The matching read method then opens that same connection's
 * input stream, parses the reply into the result fields and releases everything through
 * clearStreams. Credentials must be set with setCredentials or setCredentialsWithPhone before the
 * thread starts, and callers read the outcome through the getters once the owner's scene callback
 * fires.
 */
package app.net.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import prirevel.Prirevel;
import prirevel.MainCanvas;

public class LoginTask extends Thread {
   private int userId;
   /**
    * Starts at 0; any local send or read failure sets it to 1, otherwise it holds the last status
    * value the server returned, which for login is the second packet's status.
    */
   private int status;// 1失败
   private String account;
   private String password;
   private String description;
   private String remark;
   private String sessionId;
   private String phone;// 手机号码
   private String contactPhone;// 通讯录中的手机号码
   private MainCanvas owner;
   private int mode;// 0注册  1登录
   /**
    * Sent with a length prefix at the start of every request header by openConnection.
    */
   private String protocolVersion = "1.2";

   /**
    * Opened by openConnection during the send step and reused by the read step, so run must send
    * before it reads.
    */
   private HttpConnection connection;
   /**
    * Used when Prirevel.networkMode is anything other than 1; the constructor assigns the same
    * value again.
    */
   private String serverUrl = "http://gamerun.example:8080/gamev/all.mo";
   private OutputStream outputStream;
   private DataOutputStream output;

   private InputStream inputStream;
   private DataInputStream input;

   public LoginTask(MainCanvas owner, int mode) {
      status = 0;
      userId = 0;
      account = null;
      password = null;
      description = null;
      remark = null;
      sessionId = null;
      // Default values that sendRegistInfo sends unless setCredentialsWithPhone replaces phone;
      // contactPhone has no setter, so registration always sends this value.
      phone = "13900000001";// 手机号码
      contactPhone = "13900000002";// 通讯录中的手机号码
      connection = null;
      serverUrl = "http://gamerun.example:8080/gamev/all.mo";
      outputStream = null;
      output = null;
      inputStream = null;
      input = null;
      this.owner = null;
      this.mode = 0;
      this.owner = owner;
      this.mode = mode;
   }

   /**
    * Closes the input stream and the connection, ignoring close errors, then drops every stream
    * reference so nothing stale is reused; the output stream is not closed here because both send
    * methods close it before the read step.
    */
   private void clearStreams() {
      try {
         if (input != null) {
            input.close();
         }
         if (connection != null) {
            connection.close();
         }
      } catch (IOException e) {
      }
      output = null;
      outputStream = null;
      input = null;
      inputStream = null;
      connection = null;
   }

   /**
    * Reads exactly length bytes in chunks of at most 1024, because a single read may return fewer
    * bytes than asked; a length of 2500 asks for 1024, 1024 and then 452 if each read fills its
    * chunk. A length of 0 returns an empty array, while a negative length or an early end of
    * stream throws IOException, which the read methods turn into status 1.
    */
   private byte[] readField(int length) throws IOException {
      if (length < 0) {
         throw new IOException("Invalid field length: " + length);
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int remaining = length;
      while (remaining > 0) {
         int n = this.input.read(chunk, 0, Math.min(chunk.length, remaining));
         if (n == -1) {
            throw new IOException("Unexpected end of stream");
         }
         buf.write(chunk, 0, n);
         remaining -= n;
      }
      return buf.toByteArray();
   }

   public String getDescription() {
      return description;
   }

   public String getRemark() {
      return remark;
   }

   public String getAccount() {
      return account;
   }

   public String getPassword() {
      return password;
   }

   public String getSessionId() {
      return sessionId;
   }

   public int getStatus() {
      return status;
   }

   public int getUserId() {
      return userId;
   }

   /**
    * Parses the login reply, which carries two packets back to back, each as a command number, a
    * body length and a body. Ints are big-endian from DataInputStream, and strings are an int byte
    * count followed by UTF-8 bytes fetched through readField.
    */
   private void readLoginInfo() {
      try {
         this.inputStream = this.connection.openInputStream();
         this.input = new DataInputStream(this.inputStream);
         // 读取包头信息
         // 读取包的总长度
         int totalLength = this.input.readInt();
         System.out.println("数据总长度: " + totalLength);
         // 读取功能号
         int commandNo = this.input.readInt();
         System.out.println("功能号： " + commandNo);
         int length = this.input.readInt();// 读取后面的数据长度
         System.out.println("后面数据长度: " + length);
         status = this.input.readInt();// 读取数据部分的第一个属性状态
         System.out.println("状态: " + status);
         length = this.input.readInt();// 读取描述信息长度
         System.out.println("描述信息长度: " + length);
         byte[] msgData = readField(length);
         description = new String(msgData, "UTF-8");// 读取状态属性的描述信息
         System.out.println("描述信息: " + this.description);
         userId = this.input.readInt();// 读取用户ID
         System.out.println("用户ID: " + this.userId);
         commandNo = this.input.readInt();// 读取第二个数据包的功能号
         System.out.println("功能号： " + commandNo);
         length = this.input.readInt();// 读取后面的数据长度
         System.out.println("后面数据长度: " + length);
         // Overwrites the status read from the first packet, so getStatus reports this one.
         status = this.input.readInt();// 读取第二个数据包的状态
         System.out.println("状态: " + status);
         length = this.input.readInt();// 读取描述信息长度
         System.out.println("描述信息长度: " + length);
         msgData = readField(length);
         this.remark = new String(msgData, "UTF-8");// 读取状态属性的描述信息
         System.out.println("描述信息: " + this.remark);
         // The session id is the last field; nothing after it is read.
         length = this.input.readInt();// 读取会话ID长度
         System.out.println("会话ID长度: " + length);
         msgData = readField(length);
         this.sessionId = new String(msgData, "UTF-8");// 读取会话sessionId
         this.input.close();
         clearStreams();
      } catch (Exception e) {
         // Any parse or IO failure, including a null connection left by a failed send, marks the
         // task failed and still releases the connection.
         status = 1;
         System.out.println("Read login info error: " + e.getMessage());
         clearStreams();
      }
   }

   /**
    * Parses the registration reply: one packet with status, description and user id laid out as in
    * the login reply, followed by a length-prefixed UTF-8 password that replaces the one the
    * caller set and is returned by getPassword.
    */
   private void readRegistInfo() {
      try {
         this.inputStream = this.connection.openInputStream();
         this.input = new DataInputStream(this.inputStream);
         // 读取包头信息
         // 读取包的总长度
         int totalLength = this.input.readInt();
         System.out.println("数据总长度: " + totalLength);
         // 读取功能号
         int commandNo = this.input.readInt();
         System.out.println("功能号： " + commandNo);
         int length = this.input.readInt();// 读取后面的数据长度
         System.out.println("后面数据长度: " + length);
         this.status = this.input.readInt();// 读取数据部分的第一个属性状态
         System.out.println("状态: " + this.status);
         length = this.input.readInt();// 读取描述信息长度
         System.out.println("描述信息长度: " + length);
         byte[] msgData = readField(length);
         this.description = new String(msgData, "UTF-8");// 读取状态属性的描述信息
         System.out.println("描述信息: " + this.description);
         this.userId = this.input.readInt();// 读取用户ID
         System.out.println("用户ID: " + this.userId);
         int pwdLength = this.input.readInt();
         System.out.println("密码长度: " + pwdLength);
         msgData = readField(pwdLength);
         this.password = new String(msgData, "UTF-8");// 读取密码
         this.input.close();
         clearStreams();
      } catch (Exception e) {
         status = 1;
         System.out.println("Read regist info error: " + e.getMessage());
         clearStreams();
      }
   }

   /**
    * Send must run before read because the read methods open the input stream of the connection
    * the send step left open. The owner's callback is made even when status is 1, so the callee
    * has to check getStatus.
    */
   public void run() {
      if (mode == 0) {// 注册
         sendRegistInfo();
         readRegistInfo();
         if (owner.registerScene != null){
        	 owner.registerScene.onRegisterDone();
         }
      } else {// 登录
         sendLoginInfo();
         readLoginInfo();
         if (owner.loginScreen != null){
        	 owner.loginScreen.sendLogin();
         }
      }
   }

   /**
    * Writes the header shared by both commands: the protocol version as an int byte count and its
    * bytes, which for "1.2" is an int 3 then three bytes, followed by the fixed values 5, 1 and 8.
    * On failure status becomes 1 and output may stay null, so the caller's next write throws and
    * is caught there as well.
    */
   private void openConnection() {
      try {
         // In network mode 1 the request goes to a fixed address with the real host carried in the
         // X-Online-Host header; any other mode connects straight to serverUrl.
         if (Prirevel.networkMode == 1) {
            this.connection = (HttpConnection) Connector.open(
                  "http://10.0.0.172:80/gamev/all.mo", Connector.READ_WRITE,
                  true);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Accept", "*/*");
            this.connection.setRequestProperty("X-Online-Host",
                  "gamerun.example:8080");
         } else {
            this.connection = (HttpConnection) Connector.open(this.serverUrl,
                  Connector.READ_WRITE, true);
            this.connection.setRequestMethod(HttpConnection.POST);
         }
         this.outputStream = this.connection
               .openOutputStream();
         this.output = new DataOutputStream(this.outputStream);
         // The length comes from the same getBytes form as the bytes written next, so prefix and
         // content stay in step.
         int protocolVersionLength = protocolVersion.getBytes().length;
         this.output.writeInt(protocolVersionLength);// 写入协议版本号的长度
         this.output.write(protocolVersion.getBytes());// 写入协议版本号, 这里使用1.2
         this.output.writeInt(5);
         this.output.writeByte(1);
         this.output.writeInt(8);
      } catch (Exception e) {
         status = 1;
         System.out.println("Send head error: " + e.getMessage());
      }
   }

   /**
    * Sends command 1080 with a body of account then password, each as a big-endian int byte count
    * and its UTF-8 bytes. The body is built in a separate buffer first so its total length can be
    * written ahead of it: for account "abc" and password "12" the body is 4+3+4+2 = 13 bytes, so
    * 13 is written before it. A null account or password throws and sets status 1.
    */
   private void sendLoginInfo() {
      try {
         openConnection();
         this.output.writeInt(1080);// 写入功能号
         ByteArrayOutputStream bao = new ByteArrayOutputStream();
         DataOutputStream dao = new DataOutputStream(bao);
         dao.writeInt(account.getBytes("UTF-8").length);// 写入长度
         dao.write(account.getBytes("UTF-8"));// 写入数据
         dao.writeInt(password.getBytes("UTF-8").length);
         dao.write(password.getBytes("UTF-8"));
         byte[] dataBuf = bao.toByteArray();
         int dataLength = dataBuf.length;// 本次发送的数据总长度
         this.output.writeInt(dataLength);
         this.output.write(dataBuf);
         // A second command number follows with a body length of 0, matching the two-packet layout
         // the login reply uses.
         this.output.writeInt(1103);
         this.output.writeInt(0);

         dao.close();
         // Closing the output completes the request body before readLoginInfo opens the input
         // stream.
         this.output.close();
      } catch (Exception e) {
         status = 1;
         System.out.println("Send login info error: " + e.getMessage());
      }
   }

   /**
    * Same layout as the login request under command 1000, with phone and contactPhone appended to
    * the body as two more length-prefixed UTF-8 strings and no second command.
    */
   private void sendRegistInfo() {
      try {
         openConnection();
         this.output.writeInt(1000);// 写入功能号
         ByteArrayOutputStream bao = new ByteArrayOutputStream();
         DataOutputStream dao = new DataOutputStream(bao);
         dao.writeInt(account.getBytes("UTF-8").length);// 写入长度
         dao.write(account.getBytes("UTF-8"));// 写入数据
         dao.writeInt(password.getBytes("UTF-8").length);
         dao.write(password.getBytes("UTF-8"));
         dao.writeInt(phone.getBytes("UTF-8").length);// 写入手机号码长度
         dao.write(phone.getBytes("UTF-8"));// 写入手机号码
         dao.writeInt(contactPhone.getBytes("UTF-8").length);// 写入通讯录中的手机号码长度
         dao.write(contactPhone.getBytes("UTF-8"));// 写入通讯录中的手机号码
         byte[] dataBuf = bao.toByteArray();
         int dataLength = dataBuf.length;// 本次发送的数据总长度
         this.output.writeInt(dataLength);
         this.output.write(dataBuf);

         dao.close();
         this.output.close();
      } catch (Exception e) {
         status = 1;
         System.out.println("Send regist info error: " + e.getMessage());
      }
   }

   public void setCredentials(String loginAccount, String pwd) {
      this.account = loginAccount;
      this.password = pwd;
   }

   /**
    * Unlike setCredentials, this also replaces the phone number sent at registration.
    */
   public void setCredentialsWithPhone(String loginAccount, String pwd,
         String tel) {
      this.account = loginAccount;
      this.password = pwd;
      this.phone = tel;
   }
}
