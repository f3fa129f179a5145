/*
 * Sends queued PacketWriter requests by HTTP POST one at a time on a single background thread and
 * hands each reply to the ResponseHandler queued with it. enqueue adds a writer and its handler at
 * the same index of two parallel vectors and wakes run, which takes the oldest pair, calls
 * sendRequest with retries and reports a final failure through onStatus. Callers get the shared
 * instance from getInstance, set the target and mode with configure or configureUrl, then call
 * begin; shutdown ends the loop.
 */
package app.net.packet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RequestSender extends Thread {

   private final int maxRetries = 2;
   private String url = null;
   private String host = null;
   private String path = null;
   private int mode = 0;
   private boolean stopped = false;
   /**
    * enqueue rejects a request only when more than this many are queued, so the queue can hold 11:
    * at size 10 the check passes and one more is added.
    */
   private static int maxQueueSize = 10;
   /**
    * requests and handlers stay in step by index; every add and remove in enqueue and run touches
    * both.
    */
   public Vector requests = null;
   public Vector handlers = null;
   private HttpConnection connection = null;
   private OutputStream output = null;
   private InputStream input = null;
   /**
    * Set by requestCleanup and acted on at the top of the next loop pass.
    */
   private boolean cleanupPending = false;
   private static RequestSender instance = null;

   private RequestSender() {
      this.requests = new Vector();
      this.handlers = new Vector();
   }

   /**
    * Synchronized with the wait in run, so notify wakes a thread blocked on an empty queue. A
    * request turned away by the size check is dropped without a word, and its handler is never
    * called.
    */
   public synchronized void enqueue(PacketWriter writer, Object handler) {
      if (this.requests.size() > maxQueueSize) {
         return;
      }
      this.requests.addElement(writer);
      this.handlers.addElement(handler);
      notify();
   }

   public boolean isEmpty()
   {
      if (this.requests.size() == 0) {
         return true;
      }
      return false;
   }

   private void closeStreams() {
      if (this.input != null) {
         try {
            this.input.close();
            this.input = null;
         }
         catch (IOException e) {
         }
      }
      if (this.output != null) {
         try {
            this.output.close();
            this.output = null;
         }
         catch (IOException e) {
         }
      }
      if (this.connection != null) {
         try {
            this.connection.close();
            this.connection = null;
         }
         catch (Exception e) {
         }
      }
   }

	/**
	 * Closes any open connection, empties the request queue and clears the singleton, so the next
	 * getInstance builds a fresh sender with new vectors.
	 */
	public static void destroy() {
		instance.closeStreams();
		instance.requests.removeAllElements();
		instance.requests = null;
		instance = null;
	}

	public void requestCleanup() {// 申请清理网络数据缓存信息
		cleanupPending = true;
	}

	public static RequestSender getInstance() {
		if (instance == null) {
			instance = new RequestSender();
		}
		return instance;
	}
	
	public void configure(String host, String path, int mode) {
		this.host = host;
		this.path = path;
		this.mode = mode;
		stopped = false;
	}

	public void configureUrl(String url, int mode) {
		this.url = url;
		this.mode = mode;
		stopped = false;
	}
	
	/**
	 * Reads the whole body byte by byte until end of stream; an empty body or a read error returns
	 * null, which sendRequest counts as a request failure.
	 */
	private PacketReader readResponse(InputStream stream) {
		PacketReader reader = null;
		int c = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while ((c = stream.read()) != -1) {
				baos.write(c);
			}
			byte[] data = baos.toByteArray();
			if (data.length == 0) {
				return null;
			}
			reader = new PacketReader();
			reader.setData(data);
		} catch (Exception e) {
			return null;
		}
		return reader;
	}

   public void run()
   {
      while (!this.stopped) {
         int i;
         // Removes every queued request whose first byte is 11 or 53; i is stepped back after a
         // removal because the next element shifts into the freed index.
         if (this.cleanupPending) {
            int removed = 0;
            for (i = 0; i < this.requests.size(); i++)
               try {
                  PacketWriter writer = (PacketWriter)this.requests.elementAt(i);
                  byte[] bytes = writer.toByteArray();
                  PacketReader packet = new PacketReader();
                  packet.setData(bytes);
                  int cmd = packet.readUnsignedByte();
                  if ((cmd == 11) || (cmd == 53)) {
                     this.requests.removeElementAt(i);
                     this.handlers.removeElementAt(i);
                     // 移除后下一个元素移到当前位置
                     i--;
                     removed++;
                  }
               }
               catch (Exception e) {
               }
            this.cleanupPending = false;
         }

         // The queue is served only when run executes on this sender's own thread.
         if (Thread.currentThread() == this) {
            PacketWriter writer = null;
            PacketReader packet = null;
            ResponseHandler handler = null;
            i = 0;
            int failure = 0;

            synchronized (this) {
               // Waits while the queue is empty; shutdown's notify wakes it, and the stopped check
               // returns from run.
               while (this.requests.size() == 0) {
                  try {
                     wait();
                  }
                  catch (InterruptedException e) {
                  }
                  if (this.stopped) {
                     return;
                  }
               }
               // The pair is read and removed inside the lock, so enqueue cannot shift the indices
               // in between.
               writer = (PacketWriter)this.requests.elementAt(0);
               handler = (ResponseHandler)this.handlers.elementAt(0);
               this.requests.removeElementAt(0);
               this.handlers.removeElementAt(0);
            }
            i = 0;
            failure = 0;
			// Statuses -1 and -2 count as attempts and are retried after 100 ms, up to maxRetries
			// (2) attempts in total; -3 stops at once and 0 succeeds. For -1 followed by -1, i
			// reaches 2, the loop exits and onStatus(-1) is called.
			while (i < maxRetries) {
				int status = sendRequest(writer, handler);
				if (status == 0) {
					failure = 0;
					break;
				}
				if (status == -1) {// IO 异常
					failure = status;
					i++;
				} else if (status == -2) {
					failure = status;
					i++;
				} else if (status == -3) {// 解析异常, 不再重试
					failure = status;
					break;
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
            if (failure != 0)
               handler.onStatus(failure);
         }
      }
   }

   /**
    * Opens a fresh connection for each attempt: mode 0 posts to url, and any other mode posts to a
    * fixed address plus path with host in X-Online-Host. The reply is fully buffered before
    * finally closes the streams, so parseResponse works from memory. A connection or read failure
    * gives -1, a parse exception gives -3, and otherwise the handler's own return value is passed
    * on.
    */
   private int sendRequest(PacketWriter writer, ResponseHandler handler)
   {
      PacketReader packetReader = null;
      boolean exception = false;
      int status = 0;
      try
      {
         if (this.mode == 0) {
            this.connection = (HttpConnection)Connector.open(this.url, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");

            this.output = this.connection.openOutputStream();
            this.output.write(writer.toByteArray());

            this.input = this.connection.openInputStream();

            packetReader = readResponse(this.input);
            if (packetReader == null) {//读取响应信息失败
               exception = true;
            }
         }
         else {
            this.connection = (HttpConnection)Connector.open("http://10.0.0.172:80" + this.path, Connector.READ_WRITE, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Accept", "*/*");
            this.connection.setRequestProperty("X-Online-Host", this.host);

            this.output = this.connection.openOutputStream();
            this.output.write(writer.toByteArray());

            this.input = this.connection.openInputStream();

            packetReader = readResponse(this.input);
            if (packetReader == null) {//读取响应信息失败
               exception = true;
            }
         }
      } catch (Exception e) {
    	  exception = true;
      } finally {
         closeStreams();
      }
      if (exception) {
         status = -1;//请求异常
      } else
	  try {
		  status = handler.parseResponse(packetReader);
	  } catch (Exception e) {
		  status = -3;//解析响应信息数据失败
	  }
      return status;
   }

   public void begin() {
      start();
   }

   /**
    * The notify must run inside the lock so that a thread blocked in wait wakes, sees stopped and
    * returns; a request already being sent finishes its retry loop first.
    */
   public void shutdown() {
      this.stopped = true;
      synchronized (this) {
         notify();
      }
   }
}
