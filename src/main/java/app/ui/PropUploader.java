/*
 * Runs a three-step form flow that picks a game area, then a server, then an account, and uploads
 * the chosen prop to a remote service over HTTP. loadAreaList starts the first request. Each
 * request sets state and requestUrl, then starts a new worker thread. Its run posts the URL to a
 * proxy and splits the '|'-separated reply, then, by state, either builds the next choice list and
 * calls showStep or ends with a result dialog. commandAction moves the steps forward on OK and
 * back on CANCEL, and every ending path calls reset, which detaches this instance from the game.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import app.game.level.MapScene;
import app.stats.StatsBase;
import app.tokens.NetManager;
import prirevel.Prirevel;

public class PropUploader  implements Runnable,CommandListener {
	/**
	 * Values of state; MODE_AREA_LOADING, MODE_SERVER_LOADING and MODE_UPLOADING mark a request in
	 * flight, and run picks how to parse the reply from them.
	 */
	public static final byte MODE_ACCOUNT=3;
	public static final byte MODE_AREA_LIST=2;
	public static final byte MODE_AREA_LOADING=6;
	
	public static final byte MODE_SERVER_LIST=1;
	public static final byte MODE_UPLOADING=4;
	public static final byte MODE_SERVER_LOADING=5;
	public static final byte MODE_RESULT=7;
	String area;
	String gameGroup;
	String account;
	String requestUrl;
	String[]areaNames;
	String[]serverNames;
	/**
	 * Set from the constructor's type: 1 gives "MS", 2 gives "JY", and any other value leaves it
	 * null. It is sent in the upload URL and selects the success message.
	 */
	String sendType;
	Form form;
	TextField accountField;
	ChoiceGroup accountTypeGroup;
	ChoiceGroup areaGroup;
	ChoiceGroup serverGroup;
	private StatsBase prop;
	Thread worker;
	private boolean running;
	int state;
	String message;
	boolean finished;
	boolean showMessage;
	int unused;
	int amount;

	
	/**
	 * Each step builds its form from scratch. The account step makes a new text field and
	 * account-type choice, so its input is empty after going back, while the area and server steps
	 * reuse the ChoiceGroup that run built from the last reply. Only these three steps set state;
	 * any other step shows an empty form with the same commands.
	 */
	public void showStep(byte step)
	{
		// MicroEmulator keeps no focused item on a form that is shown again while current, so each
		// step shows a new form. The old one gives up its items, which the next form may take again.
		if(form!=null)
			form.deleteAll();
		form=null;
		if(form==null)
		{
			// Both commands go to commandAction, which tells them apart by command type (OK or
			// CANCEL), not by label.
			form=new Form("道具验证");
			form.addCommand(new Command("返回",Command.CANCEL, 1));
			form.addCommand(new Command("确定",Command.OK, 1));
		}
		else
		{
			for(int i=0;i<form.size();)
				form.delete(i);
		}
		if(step==MODE_ACCOUNT)
		{
			this.state=step;
			accountField=new TextField("请输入您的用户信息","",20,TextField.ANY);
			accountTypeGroup=new ChoiceGroup("选择上传帐号方式",Choice.EXCLUSIVE);
			accountTypeGroup.append("游戏帐号:", null);
			accountTypeGroup.append("盛大通行证:", null);
			form.append(accountField);
			form.append(accountTypeGroup);
		}
		else if(step==MODE_AREA_LIST)
		{
			this.state=step;
			form.append(areaGroup);
		}
		else if(step==MODE_SERVER_LIST)
		{
			this.state=step;
			form.append(serverGroup);
		}
		form.setCommandListener(this);
		Prirevel.display.setCurrent(form);
	}
	
	/**
	 * Starts in MODE_AREA_LOADING so the first reply run handles is parsed as the area list;
	 * amount is later sent as the Amount parameter and to logShopSale.
	 */
	public PropUploader(StatsBase prop,int type,int amount)
	{
		worker=null;
		state=MODE_AREA_LOADING;
		form=null;
		accountField=null;
		accountTypeGroup=null;
		areaGroup=null;
		serverGroup=null;
		message=null;
		areaNames=null;
		serverNames=null;
		area=null;
		gameGroup=null;
		account=null;
		requestUrl=null;
		finished=false;
		showMessage=false;
		unused=0;
		this.amount=0;
		this.sendType=null;
		if(type==1)
			this.sendType="MS";
		else if(type==2)
			this.sendType="JY";
		this.prop=prop;	
		this.amount=amount;
	}
	/**
	 * Clears the flow's fields and unhooks this uploader from the game, so a later upload needs a
	 * new instance.
	 */
	public void reset()
	{
		form=null;
		accountField=null;
		areaGroup=null;
		serverGroup=null;
		message=null;
		areaNames=null;
		serverNames=null;
		area=null;
		gameGroup=null;
		account=null;
		requestUrl=null;
		worker=null;
		finished=false;
		sendType=null;
		prop=null;
		MapScene.getInstance().game.propUploader=null;
	}
	public void commandAction(Command c, Displayable d) {
		if(c.getCommandType()==Command.OK)
		{
			if(state==MODE_ACCOUNT)
			{
				// The second account type appends ".pt" to the entered name, so "abc" becomes
				// "abc.pt".
				if(accountTypeGroup.getSelectedIndex()==0)
					this.account=accountField.getString();
				else this.account=accountField.getString()+".pt";
				// Empty input keeps the form and state as they are, so the user can type and press
				// OK again.
				if(accountField.getString()==null||accountField.getString().equals(""))
					return;
				state=MODE_UPLOADING;
				// The upload URL carries the area and server picked in the earlier steps, so those
				// steps must have run first; every value is inserted as it stands.
				this.requestUrl="http://gameserver.example:3734/legendliteonline/ValiProp.asp?"+
											"GameArea="+this.area+"&GameGroup="+
											this.gameGroup+"&gameAccount="+this.account+
											"&Amount="+String.valueOf(amount)+"&SendType="+this.sendType+"&IsUTF8=111";
				MapScene.getInstance().game.showLoading("上传道具连接服务器");
				MapScene.getInstance().game.showLoadingScreen();
				Prirevel.display.setCurrent(MapScene.getInstance().game);
				running=true;
				worker=new Thread(this);
				worker.start();
				
			}
			else if(state==MODE_AREA_LIST)
			{
				// The area name, not its index, is kept and sent in the server-list request.
				this.area=areaGroup.getString(areaGroup.getSelectedIndex());
				state=MODE_SERVER_LOADING;
				this.requestUrl="http://gameserver.example:3734/legendliteonline/GetServerList.asp?area="+area+"&IsUTF8=111";
				Prirevel.display.setCurrent(MapScene.getInstance().game);
				MapScene.getInstance().game.showLoading("上传道具连接服务器");
				MapScene.getInstance().game.showLoadingScreen();
				running=true;
				worker=new Thread(this);
				worker.start();
				
			}
			else if(state==MODE_SERVER_LIST)
			{
				this.gameGroup=serverGroup.getString(serverGroup.getSelectedIndex());	
				showStep(MODE_ACCOUNT);
			}
		}
		else if(c.getCommandType()==Command.CANCEL)
		{
			// CANCEL steps back one screen; from the area list, the first screen, it leaves the
			// flow and returns to the game.
			if(state==MODE_SERVER_LIST)
			{
			 	showStep(MODE_AREA_LIST);
			}
			else if(state==MODE_ACCOUNT)
			{
				showStep(MODE_SERVER_LIST);
			}
			else if(state==MODE_AREA_LIST)
			{
				this.showMessage=true;
				Prirevel.display.setCurrent(MapScene.getInstance().game);
				MapScene.getInstance().game.currentScreen=9;
				reset();
			}
		}
		
	}
	/**
	 * Encodes each char by its code value: below 0x80 as one byte, below 0x800 as two, otherwise
	 * as three. For example, 'é' (0xE9) becomes 0xC3 0xA9 and U+4E2D becomes 0xE4 0xB8 0xAD. The
	 * buffer allows four bytes per char, and the used part is copied to a trimmed array.
	 */
	private byte[] encodeUtf8(String in) 
	{
		int length = in.length();
		byte[] out = new byte[length << 2];
		int index = 0;
		int current;
		for (int i = 0; i < length; i++) {
			current = in.charAt(i);
			if (current < 0x80) {
				out[index++] = (byte) current;
			} else if (current < 0x800) {
				out[index++] = (byte) (0xc0 | ((current >> 6) & 0x1f));
				out[index++] = (byte) (0x80 | (current & 0x3f));
			} else if (current < 0x10000) {
				out[index++] = (byte) (0xe0 | ((current >> 12) & 0x0f));
				out[index++] = (byte) (0x80 | ((current >> 6) & 0x3f));
				out[index++] = (byte) (0x80 | (current & 0x3f));
			} else if (current < 0x200000) {
				out[index++] = (byte) (0xf8 | ((current >> 18) & 0x07));
				out[index++] = (byte) (0x80 | ((current >> 12) & 0x3f));
				out[index++] = (byte) (0x80 | ((current >> 6) & 0x3f));
				out[index++] = (byte) (0x80 | (current & 0x3f));
			}
		}
		byte[] resizedOut = new byte[index];
		for (int i = 0; i < index; i++) {
			resizedOut[i] = out[i];
		}
		return resizedOut;
	}
	/**
	 * Entry point of the flow: the reply is parsed as an area list and leads to
	 * showStep(MODE_AREA_LIST).
	 */
	public void loadAreaList()			
	{
		state=MODE_AREA_LOADING;
		finished=false;
		this.requestUrl="http://gameserver.example:3734/legendliteonline/GetAreaList.asp";
		MapScene.getInstance().game.showLoading("上传道具连接服务器");
		MapScene.getInstance().game.showLoadingScreen();
		this.running=true;
		worker=new Thread(this);
		worker.start();
	}
	
	/**
	 * Each pass makes one request for the current requestUrl and state, then clears running, so
	 * each worker thread handles a single reply.
	 */
	public void run()
	{
		while(running)
		{
			HttpConnection c=null;
			InputStream is=null;
			OutputStream os=null;
			DataOutputStream dos=null;
			String response=null;
			try
			{
				// In network mode 1 the request goes to a fixed gateway address with the real host
				// in the X-Online-Host header; otherwise it goes straight to the proxy. Either way
				// the target URL is sent as the UTF-8 POST body.
				if(Prirevel.networkMode==1)
				{
					c=(HttpConnection)Connector.open("http://10.0.0.172:80/PostToGet/proxy");					
					c.setRequestProperty("X-Online-Host", "gameserver.example:8080");
				}
				else c=(HttpConnection)Connector.open("http://gameserver.example:8080/PostToGet/proxy");

				c.setRequestMethod(HttpConnection.POST);
				os=c.openOutputStream();
				byte[] b=this.encodeUtf8(this.requestUrl);
				os.write(b,0,b.length);	
				os.close();
				is=c.openInputStream();
				String type=c.getType();
				int len=(int)c.getLength();
				int ch,num=0;
				byte[]bt;
				// With a known length the body is read in chunks of up to 1024 bytes until len
				// bytes arrive or the stream ends. When getLength reports no length (-1), it is
				// read byte by byte until end of stream.
				if(len>0)
				{
					ByteArrayOutputStream body=new ByteArrayOutputStream();
					byte[] chunk=new byte[1024];
					int accum=0;
		            while( accum < len && -1 != (num=is.read(chunk,0,Math.min(chunk.length,len-accum))))  // read the response body
		            {
		   	            body.write(chunk,0,num);
		   	            accum+=num;
		            }
					bt=body.toByteArray();
				}
				else
				{
					ByteArrayOutputStream bos=new ByteArrayOutputStream();
					dos=new DataOutputStream(bos);
					while((ch=is.read())!=-1)
					{
						dos.writeByte(ch);
					}
					bt=bos.toByteArray();
				}
				
	        if (is!=null){
	      	  is.close(); // Be sure to call some form of close to release resources
	        }
	        if(c!=null)c.close();
	        response=new String(bt,0,bt.length,"UTF-8");	        
			}
			catch(Exception e){} // a failed request leaves response null
			// Any exception during the request, including a failed open or decode, ends the flow
			// with a failure dialog and reset, whatever step it was in.
			if(response==null)
			{
				Prirevel.display.setCurrent(MapScene.getInstance().game);
				MapScene.getInstance().game.currentScreen=9;
				if(MapScene.getInstance().game.taskDialog==null)
					MapScene.getInstance().game.taskDialog=new TaskScreen(MapScene.getInstance().game, null);
				MapScene.getInstance().game.taskDialog.setMode(40);
				message="上传道具失败";
				MapScene.getInstance().game.taskDialog.setItemList(message,40);
				MapScene.getInstance().game.subScreen=25;
			
				reset();
				return ;
			}	
			// Splits the reply on '|': "a|2|x" gives [a, 2, x]. A trailing '|' adds no empty last
			// piece, a leading one gives an empty first piece, and an empty reply gives no pieces.
			int fieldIndex=3,length=response.length();
			Vector v=new Vector();	
			int j=-1;
			for(int i=0;i<length;i++)
			{
				if(response.charAt(i)=='|')
				{
					v.addElement(response.substring(j+1, i));
					j=i;
				}
				else if(i==length-1)
				{
					v.addElement(response.substring(j+1, i+1));
				}
			}
			v.trimToSize();
			switch(state)
			{
				// Element 1 is the status code; without it the status stays 5, which is handled as
				// a connection failure.
				case MODE_UPLOADING:
					int status=5;
					if(v!=null&&v.size()>1)
						status=Integer.parseInt((String)v.elementAt(1));
					switch(status)
					{
						// Only status 0 consumes the prop; for sendType "JY" it also reports the
						// sale through logShopSale.
						case 0:
							message=prop.getName() +"上传成功，请到电脑世界中找老兵换取";
							if(this.sendType.equals("MS"))
							{
								message+="道具";
							}
							else if(this.sendType.equals("JY"))
							{
								message+="经验";
								this.logShopSale();
							}	
							consumeProp();
							break;
						case 1:
							message="网络连接失败，请重新上传";
							break;
						case 2:
						case 3:
						case 4:
							// Codes 2 to 4 show the server's own text from element 2, or just the
							// suffix if that element is missing.
							message=(v.size()>2?(String)v.elementAt(2):"")+",请明天再来";
							break;
						case 5:
							message="网络连接失败，请重新上传";
							break;
						default:
							message="上传道具失败";
					}
					this.finished=true;
					Prirevel.display.setCurrent(MapScene.getInstance().game);
					MapScene.getInstance().game.currentScreen=9;
					if(MapScene.getInstance().game.taskDialog==null)
						MapScene.getInstance().game.taskDialog=new TaskScreen(MapScene.getInstance().game, null);
					MapScene.getInstance().game.taskDialog.setMode(40);
					MapScene.getInstance().game.taskDialog.setItemList(message,80);
					MapScene.getInstance().game.subScreen=25;
				
					System.out.println(message);
					reset();
					break;
				// Server reply layout: element 1 is the count and names start at element 2, e.g.
				// "ok|2|S1|S2" gives [S1, S2].
				case MODE_SERVER_LOADING:
					fieldIndex=2;
					this.serverNames=new String[listCount(v,0)];
					for(int i=0;i<this.serverNames.length;i++)
					{
						this.serverNames[i]=(String)v.elementAt(++fieldIndex-1);
					}
					this.serverGroup=new ChoiceGroup("请选择游戏服务器",Choice.EXCLUSIVE,serverNames,null);	
					this.showStep(MODE_SERVER_LIST);
					break;
				// The area reply has an extra element at index 2 that is dropped, and its count is
				// one higher than the number of names. For example, "ok|3|x|A|B" becomes [ok, 3,
				// A, B] with listCount 2, giving [A, B].
				case MODE_AREA_LOADING:	
					if(v.size()>2)
						v.removeElementAt(2);
					
					fieldIndex=2;
					this.areaNames=new String[listCount(v,-1)];
					for(int i=0;i<this.areaNames.length;i++)
					{
						this.areaNames[i]=(String)v.elementAt(++fieldIndex-1);
					}
					this.areaGroup=new ChoiceGroup("请选择游戏区域",Choice.EXCLUSIVE,areaNames,null);	
					this.showStep(MODE_AREA_LIST);
					break;
				
			}	
			
			v.removeAllElements();
			
			v=null;
			running=false;
		}	
		
	}
	public void paint(Graphics g)
	{
		if(showMessage)
		{
			g.drawString("啦啦啦！", 100, 200, Graphics.TOP|Graphics.LEFT);
			g.drawString(message, 0, 0, 0);
		}
	}
	/**
	 * Reads the count at element 1, adds adjust, and clamps the result to the names present after
	 * the first two elements, never below 0. For example, a count of 5 with four elements gives 2.
	 */
	private int listCount(Vector v,int adjust)
	{
		if(v.size()<2)
			return 0;
		int count=Integer.parseInt((String)v.elementAt(1))+adjust;
		int available=v.size()-2;
		if(count>available)
			count=available;
		return count<0?0:count;
	}
	private void logShopSale() 
	{
		// Sends message type 60 with the player's id, role name and the uploaded amount, passing
		// the game as the last argument.
		NetManager.getInstance().send( 60, MapScene.getInstance().game.userId ,MapScene.getInstance().game.roleName, String.valueOf(amount), null, null, null, MapScene.getInstance().game);
	}
	private void consumeProp()
	{
		{
			// Uses one unit of the prop: a getGold value above 1 is decreased by one, otherwise
			// the prop is removed from the bag. Then a {timestamp, 1} pair is sent through
			// sendSkillTimes.
			if(prop.getGold()>1)
				prop.setGold(prop.getGold()-1);
			else MapScene.getInstance().role.bag.removeElement(prop);
			//prop消费
			Vector v=new Vector();
			v.addElement(new long[]{prop.getTimestamp(),1});
			MapScene.getInstance().sendSkillTimes(v);
			v=null;
		}
		
	}
}
