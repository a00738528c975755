/*
 * Implements a minimal HTTP/1.0 client over a plain socket, optionally through a proxy, behind the
 * HttpURLConnection interface. connect opens the socket to the proxy or the target host. send
 * writes the request line, the stored headers and an optional body, then reads the status line and
 * response headers back into the same header table. getInputStream triggers a bodyless request and
 * returns the socket's input stream only after a 200 status. Because send returns early once it
 * has flushed, each instance writes at most one request.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

class STHttpURLConnection extends HttpURLConnection{
	private Socket m_socket = null;
	private STHttpURLOutput m_outputBuffer = null;
	/**
	 * Holds the request headers set by callers and, after send, the response headers under
	 * lowercase names.
	 */
	private Hashtable m_headers = null;
	private String m_proxyHost = null;
	private int m_proxyPort = 0;
	private boolean m_outputFlushed = false;
	private DataInputStream m_inputStream = null;
	private ConnectionInitializer m_initializer = null;
	/**
	 * Stays -1 until a status line has been parsed.
	 */
	private int m_responseCode = -1;
	private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");
    public STHttpURLConnection(URL url, String proxyHost, int proxyPort, ConnectionInitializer initializer){
		   super(url); 
           m_proxyHost = proxyHost;
		   m_proxyPort = proxyPort;
	          m_outputBuffer = new STHttpURLOutput(this);  
		   m_headers = new Hashtable();
		   m_initializer = initializer;
        }

	public synchronized void connect() throws IOException{  
            String host = usingProxy() ? m_proxyHost : url.getHost();
            int port = usingProxy() ? m_proxyPort : (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());	
		    try{
		    	if(m_logger.isLoggable(Level.FINEST))
                    m_logger.logp(Level.FINEST, getClass().getName(), "connect", toString() +
                    		".connect(): " +host + ":" + port);            
                m_socket = safeGetSocket(host,port);
                // connected stays false when no socket comes back, and getOutputStream then yields
                // null.
                if(m_socket != null){
                     m_inputStream = new DataInputStream(m_socket.getInputStream());
                     connected = true;
                }else{
                	connected = false;
                }
		   }catch(Exception e){
		   	   // IOExceptions pass through unchanged; any other exception is logged and replaced
		   	   // by a generic IOException.
		   	   if(e instanceof IOException)
		   	   	  throw (IOException) e;
		   	   else{
		   	   	   if(m_logger.isLoggable(Level.FINER))
                       m_logger.logp(Level.FINER, getClass().getName(), "connect", 
                       		"Couldn't connect", e);
		   	   	   throw new IOException("Couldn't connect");
		   	   }
		   }
	}

	public void disconnect(){
		  if(m_logger.isLoggable(Level.FINEST))
              m_logger.logp(Level.FINEST, getClass().getName(), "disconnect", 
              		toString() +".disconnect()");
          try{
		      if (connected) 
              m_socket.close();
          }catch(Exception e){
          	  if(m_logger.isLoggable(Level.FINER))
                  m_logger.logp(Level.FINER, getClass().getName(), "disconnect", null, e);
          }
    }

    public synchronized InputStream getInputStream() throws IOException{ 
		if(!getDoInput())
		    throw new IOException("input not requested");
		
		if (!connected)
		   connect();

		// send the request without a body and read the response headers
		send(new byte[1], 0);
		if (m_responseCode != 200)
			throw new IOException("Invalid HTTP Response = " + m_responseCode);

		return m_inputStream;
	}
	  
    public synchronized OutputStream getOutputStream() throws IOException{ 
		   if(!getDoOutput())
		      throw new IOException("output not requested");

		   if(!connected)
		     connect();

		   return connected ? m_outputBuffer : null;
	}

   public void send(byte[] body, int bodyLength){

          if(m_logger.isLoggable(Level.FINEST))
              m_logger.logp(Level.FINEST, getClass().getName(), "send", 
              		toString() +".send()");
		  // This check comes before the reset below, so a repeated call keeps the response code of
		  // the first request.
		  if (m_outputFlushed)
              return;
          m_responseCode = -1;

          try{
               String headerName       = null;
               String headerField      = null;
               PrintStream nativeOut   = null;

               //----------------------------------------
               //header
               //----------------------------------------
			  
               if(!m_headers.containsKey("Host"))
                   setRequestProperty("Host", url.getHost());
 
               //----------------------------------------
               //deal with 2be body or not 2be body
               //----------------------------------------
               if(getDoOutput() && bodyLength > 0){
                       // POST is used only when output is enabled and there is at least one body
                       // byte; Content-Length then equals bodyLength.
                       setRequestMethod("POST");	
                       setRequestProperty("Content-Length", "" + bodyLength);
               }else{
                    setRequestMethod("GET");
               }

               if(!m_headers.containsKey("Content-Type"))
                   setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	
               nativeOut = new PrintStream(m_socket.getOutputStream());
				
               // Through a proxy the request line carries the full URL, while a direct connection
               // sends only the path and query from getFile.
               nativeOut.print(getRequestMethod() + " " + (usingProxy() ? url.toExternalForm() : url.getFile()) + " HTTP/1.0\r\n");

               if(m_headers.size() > 0){
                  // Headers are written in Hashtable enumeration order, not in the order they were
                  // set.
                  Enumeration headers = m_headers.keys();
                  while (headers.hasMoreElements()) {
                        headerName = (String) headers.nextElement();
						nativeOut.print(headerName + ": " + m_headers.get(headerName) + "\r\n");
	               }
               }//if

	          nativeOut.print("\r\n");

               if(getDoOutput() && bodyLength > 0)
                  nativeOut.write(body, 0, bodyLength);

			  nativeOut.flush();
			  m_outputFlushed = true;

               //receive
	          String response = m_inputStream.readLine();
               if(response.length() > 0){
				  //parse HTTP status line

                  StringTokenizer st = new StringTokenizer(response);
			      st.nextToken(); // skip the protocol version
			      // For the line HTTP/1.0 200 OK the second token gives 200 and the third gives
			      // OK; a non-200 code is stored before the throw, so getResponseCode still
			      // reports it.
			      m_responseCode = Integer.parseInt(st.nextToken());
			      if(m_responseCode != 200)
			     	 throw new IOException("Invalid HTTP Response = " + m_responseCode);
				  responseMessage = st.nextToken();

                    String headerFieldLine;

                    //Read the HTTP headers into the headers hashtable
                    while (null != (headerFieldLine = m_inputStream.readLine()) && headerFieldLine.length() != 0){
                        //parse headerFieldLine
                        int colon  = headerFieldLine.indexOf(":");
                        // Lines without a colon are skipped; for Content-Length: 42 the key
                        // content-length maps to 42.
                        if (colon != -1) {
                                headerName = headerFieldLine.substring(0, colon).trim();
                                headerField = "";
                                if (colon < headerFieldLine.length())
                                    headerField = headerFieldLine.substring(colon+1).trim();
						   //save under the lowercase name
				           m_headers.put(headerName.toLowerCase(), headerField);
						}//if
                    }//while
               }//if 

			} catch (Exception e) {
                 // Exceptions are logged and swallowed, so callers see a failure only through the
                 // response code.
                 if(m_logger.isLoggable(Level.FINER))
                       m_logger.logp(Level.FINER, getClass().getName(), "send", null, e);
			}
	 }

	   public boolean usingProxy(){
	     // A proxy counts as in use when its host or port differs from the URL's; the URL port is
	     // -1 when not given, so the same host with proxy port 80 still counts as proxied.
	     return m_proxyHost != null && (!m_proxyHost.equals(url.getHost()) || m_proxyPort != url.getPort());
       }

	  public void setRequestProperty(String key, String value){
          m_headers.put(key, value);
      }

	  public void setRequestMethod(String method){
	          this.method = method;
      }

	  public String getHeaderField(String key){
          // Lowercasing the key matches the response headers, which were stored in lowercase; a
          // request header set with capitals is not found this way.
          return (String)m_headers.get(key.toLowerCase());
      }

      public String getHeaderField(int n){
          return null;
      }

      public String getHeaderFieldKey(int n){
          return null;
      }

      //----------------------------------------
      //make socket connection
      //----------------------------------------
      protected Socket safeGetSocket(String host, int port) throws IOException {
			// A SecurityException from the first attempt is logged and the same socket creation is
			// tried once more; anything the second attempt throws reaches connect.
			try{
                 return new Socket(UtilLibrary.getInetAddress(host),port);
			}catch (SecurityException e){
                if(m_logger.isLoggable(Level.FINEST))
                    m_logger.logp(Level.FINEST, getClass().getName(), "safeGetSocket", 
                         "Failed to create a socket. Trying to get privilage");
                return new Socket(UtilLibrary.getInetAddress(host),port);
			}
	  }

	  public int getResponseCode() throws IOException{
             // Returns -1 before a status line is read, or when send failed before parsing one.
             return m_responseCode;
      }
}
