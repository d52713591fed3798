/*
 * Sends a form-encoded POST on its own thread, which the constructor starts, and hands the parsed
 * reply to the owning Session. run reads the whole response and parses it into ServerRecord
 * entries. It updates the session only if this task is still the session's activeRequest, so a
 * newer request supersedes an older one's answer. Success or failure is reported through
 * notifyStatus with the two codes given at construction.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class HttpPostTask implements Runnable {

   private String url;
   private String body;
   private Session owner;
   private int successCode;
   private int failCode;

   /**
    * The thread starts at the end of this constructor, after every field is assigned, because run
    * reads them all.
    */
   public HttpPostTask(String url, String body, Session owner, int successCode, int failCode) {
      this.url = url;
      this.body = body;
      this.successCode = successCode;
      this.failCode = failCode;
      this.owner = owner;
      (new Thread(this)).start();
   }

   public final void run() {
      HttpLink request = null;
      InputStream input = null;
      OutputStream output = null;

      try {
         try {
            Connector2 connector = AppContext.connector;
            String target = this.url;
            // URLs without the server address get no connection and end in the failure path
            request = (HttpLink)(target != null && target.indexOf("203.0.113") == -1?null:connector.openConnection(target));
            request.setMethod("POST");
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            output = request.openOutput();
            // The body is encoded with the platform default charset.
            output.write(this.body.getBytes());
            StringBuffer buffer = new StringBuffer();
            input = request.openInput();

            int read;
            while((read = input.read()) != -1) {
               // Each byte is appended as one char of the same value.
               buffer.append((char)read);
            }

            String response = buffer.toString();
            System.out.println((new StringBuffer()).append("received: ").append(response).toString());
            if(this.owner.activeRequest == this) {
               Session session = this.owner;
               ServerRecord[] records = ServerRecord.parse(response);
               // Records replace the session's own, and trigger a rebuild, only when parsing gave
               // a non-null array other than the one the session already holds.
               if(records != null && session.records != records) {
                  session.records = records;
                  session.rebuild(session.selectedEntry);
               }

               // An answer without records reports failCode and leaves the status line shown.
               this.owner.notifyStatus(records != null?this.successCode:this.failCode);
               this.owner.show(this.owner.selectedEntry, records != null);
            }
         } finally {
            if(input != null) {
               input.close();
            }

            if(output != null) {
               output.close();
            }

            if(request != null) {
               request.close();
            }

         }

      } catch (Exception e) {
         this.owner.notifyStatus(this.failCode);
      }
   }
}
