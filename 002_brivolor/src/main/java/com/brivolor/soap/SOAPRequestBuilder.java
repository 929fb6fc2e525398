/*
 * Sends one SOAP call over a raw HTTP/1.1 socket and extracts the text of the method's Return
 * element from a chunked reply. Callers set the public connection and method fields, queue
 * parameters with AddParameter, and then call a sendRequest overload. The two shorter overloads
 * default to closing the socket and a 30-second timeout. When the socket is kept open, it and its
 * writer and reader are stored in fields for later calls, and a failure closes and clears all
 * three. The whole send and read runs under the instance lock, so calls on one object run one at a
 * time.
 */
package com.brivolor.soap;

import com.brivolor.exception.DataResourceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SOAPRequestBuilder
{
	public String Server = "";
	public String WebServicePath = "";
	public String SoapAction = "";
	public String MethodName = "";
	public String XmlNamespace = "";
	/**
	 * Port also decides whether sendRequest opens a TLS socket.
	 */
	public int Port = 80;
	
	/**
	 * ParamNames and ParamData are parallel lists where index i of each forms one parameter in
	 * insertion order; AddParameter and ClearParameters always change both together, so their
	 * sizes stay equal.
	 */
	private Vector ParamNames = new Vector();
	private Vector ParamData = new Vector();
	
	/**
	 * These hold a kept-alive connection between calls; they are set only when closeSocketAfter is
	 * false and reset to null when that connection is closed or a call fails.
	 */
	private Socket sock = null;
	private PrintWriter output = null;
	private BufferedReader input = null;
	
	/**
	 * Adds a parameter to pass to the web method.
	 * 
	 * @param Name Name of the parameter to send to the web service.  If this is NULL, 
	 * 		then the data is treated as literal XML and sent as-is.
	 * @param Data Data to send.  It is inserted into the request as-is.
	 */
	public void AddParameter(String Name, String Data)
	{
		// Duplicate names are allowed; each is sent as its own element in the order added.
		ParamNames.addElement(Name);
		ParamData.addElement(Data);
	}
	
	/**
	 * Deletes all the parameter information from memory.
	 */
	public void ClearParameters()
	{
		// sendRequest never clears the parameters, so a builder reused for another call resends
		// the old ones unless this is called first.
		ParamNames.clear();
		ParamData.clear();
	}
	
	public String sendRequest()
		throws DataResourceException
	{
		return sendRequest(true);
	}
	
	public String sendRequest(boolean closeSocketAfter)
		throws DataResourceException
	{
		// Uses a 30-second read timeout and no extra output stream.
		return sendRequest(closeSocketAfter, 30, null);
	}
	
	/**
	 * Builds the SOAP request and sends it to the web server.
	 * 
	 * @param readTimeoutInSeconds how long to wait for the reply.
	 * @param realOutputStream when not null, the data sent back is also written to it.
	 * @return Returns the data sent back from the web server.
	 * @throws DataResourceException 
	 */
	public String sendRequest(boolean closeSocketAfter, int readTimeoutInSeconds, OutputStream realOutputStream)
		throws DataResourceException
	{
		// retval stays empty when the reply holds neither the Return element nor a fault.
		String retval = "";
		Socket socket = null;
		final int wait_seconds = readTimeoutInSeconds;
		synchronized (this)
		{
			// A stored socket is reused as it is; its socket timeout was set when it was opened,
			// so a different readTimeoutInSeconds only affects the elapsed-time checks below.
			if (sock != null)
			{
				socket = sock;
			}
			else
			{
				try
				{
					// Ports with more than three digits ending in 443 are treated as secure too.
					boolean secure = false;
					// Example: 8443 and 10443 select TLS, 443 itself has three digits and is
					// caught by the else branch, and 4430 does not select TLS.
					String sv = String.valueOf(Port);
					if (sv != null && sv.length() > 3)
					{
						if (sv.endsWith("443")) secure = true;
					}
					else if (Port == 443)
					{
						secure = true;
					}
					
					if( secure )
					{
						SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
						SSLSocket sslSocket = (SSLSocket)factory.createSocket(Server, Port);
						SSLParameters sslParams = sslSocket.getSSLParameters();
						// The HTTPS identification algorithm makes the handshake check the server
						// certificate against the host name in Server.
						sslParams.setEndpointIdentificationAlgorithm("HTTPS");
						sslSocket.setSSLParameters(sslParams);
						socket = sslSocket;
						// Only a kept-alive connection is stored in sock; a one-shot socket lives
						// in the local variable and is closed in the finally block.
						if (!closeSocketAfter) sock = socket;
					}
					else
					{
						socket = new Socket(Server, Port);
						if (!closeSocketAfter) sock = socket;
					}
				}
				catch (java.lang.Throwable t)
				{
					// Any failure while connecting is wrapped in DataResourceException, with the
					// cause kept.
					throw new DataResourceException(t.getMessage(), t);
				}
				try
				{
					// The timeout is in milliseconds, so 30 becomes 30000; a value of 0 makes
					// reads wait without limit.
					socket.setSoTimeout(wait_seconds * 1000);
				}
				catch (java.lang.Throwable t)
				{
					throw new DataResourceException(t.getMessage(), t);
				}
			}
			
			StringBuilder sbin = new StringBuilder();
			sbin.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sbin.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
			sbin.append("<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
			// The method element uses the fixed prefix axis2wrapped, bound to XmlNamespace;
			// MethodName and XmlNamespace are inserted without escaping.
			sbin.append("<axis2wrapped:" + MethodName + " xmlns:axis2wrapped=\"" + XmlNamespace + "\">");
			
			for (int t = 0; t < ParamNames.size(); t++)
			{
				String name = (String)ParamNames.elementAt(t);
				// A null name appends the data alone, so a prebuilt XML fragment can be inserted;
				// otherwise the data is wrapped unescaped, so name "id" and data "7" give
				// <id>7</id>.
				if (name == null)
				{
					String data = (String)ParamData.elementAt(t);
					sbin.append(data);
				}
				else
				{
					String data = (String)ParamData.elementAt(t);
					sbin.append("<");
					sbin.append(name);
					sbin.append(">");
					sbin.append(data);
					sbin.append("</");
					sbin.append(name);
					sbin.append(">");
				}
			}
			sbin.append("</axis2wrapped:" + MethodName + ">");
			sbin.append("</SOAP-ENV:Body>");
			sbin.append("</SOAP-ENV:Envelope>");
			
			String xml = sbin.toString();
			
			try
			{
				OutputStream os = socket.getOutputStream();
				
				boolean autoflush = true;
				PrintWriter out = null;
				
				// The writer and reader are cached only for kept-alive connections, and a cached
				// one is used in place of a new wrapper.
				if (output != null) out = output;
				else 
				{
					out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), autoflush);
					if (!closeSocketAfter) output = out;
				}
				
				BufferedReader in = null;
				if (input != null) in = input;
				else 
				{	
					in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					if (!closeSocketAfter) input = in;
				}
				
				// Send HTTP Headers
				int length = 0;
				// Each println ends with the platform line separator, which is why Content-Length
				// below adds that separator's byte length.
				out.println( "POST " + WebServicePath + " HTTP/1.1");
				out.println("Host: " + Server + ":" + Port);
				out.println("Content-Type: text/xml; charset=utf-8");
				{
					// Byte count of the XML plus the line separator printed after it.
					length = xml.getBytes("UTF-8").length + System.getProperty("line.separator").getBytes("UTF-8").length;
					// Example: a 300-byte envelope on a system whose separator is "\r\n" gives
					// 302.
					out.println("Content-Length: " + String.valueOf(length));
				}
				out.println("SOAPAction: \"" + SoapAction + "\"");
				// The Connection header follows closeSocketAfter, which tells the server whether
				// to keep the socket open for the next call.
				if (closeSocketAfter) out.println("Connection: Close");
				else out.println("Connection: Keep-Alive");
				out.println();
				out.println(xml);
				out.flush();
				
				final int bufSize = 1000;
				
				// Read response.
				StringBuffer sb = new StringBuffer(bufSize);
				boolean timeout = false;
				// m marks the start of reading; both the header loop and the chunk loop compare
				// the time elapsed since then against wait_seconds.
				long m = System.currentTimeMillis();
				int lastLength = 0;
				// nextBytes is the size of the current chunk, parsed from a hex size line; it
				// stays 0 if no size line is read, and then no body is collected.
				int nextBytes = 0;
				int blankReads = 0;
				String lastInputLine=null;
				// Each pass reads one line; header lines loop back through continue, and the loop
				// always ends after the first pass that reaches the body or times out.
				while (true)
				{
					boolean skip = false;
					boolean forceRead = false;
					
					String inputLine = in.readLine();
					if (inputLine == null)
					{
						// End of stream before the body is reported as an error rather than as an
						// empty result.
						throw new DataResourceException("No bytes available from connection.");
					}
					
					lastLength = inputLine.length();
					
					// Set once the second blank line of a kept-alive connection is read.
					boolean headersDone = false;
					if (!closeSocketAfter)
					{
						if (lastLength == 0)
						{
							blankReads ++;
							// On a kept-alive connection a blank line right after a Date header is
							// taken as the end of the headers, and the next line is read as the
							// chunk size.
							if (blankReads >= 2) headersDone = true;
							else if (blankReads == 1 && lastInputLine != null && lastInputLine.toLowerCase().indexOf("date: ") == 0) forceRead = true;
						}
						else
						{
							String ins = inputLine.toLowerCase();
							String art = "HTTP/";
							art = art.toLowerCase();
							// A status line starting with HTTP/ resets blankReads, so blank-line
							// counting restarts for each new response.
							if (ins.indexOf(art) == 0)
							{
								blankReads = 0;
							}
						}
					}
					
					if (!headersDone)
					{
						// A Connection header is taken as the last header: the line after it is
						// skipped and the following one is parsed as the chunk size, so
						// "Connection: close", "", "1a3" gives nextBytes 419.
						if (inputLine.toLowerCase().indexOf("connection: ") >= 0)
						{
							inputLine = in.readLine();
							forceRead = true;
						}
						
						if (forceRead)
						{
							inputLine = in.readLine();
							
							try
							{
								int val = Integer.parseInt(inputLine, 16);
								nextBytes = val;
							}
							catch (java.lang.Throwable t)
							{
								// A size line that is not hex ends the call, so only chunked
								// replies are handled.
								throw new DataResourceException("Response body is not chunked: " + inputLine);
							}
						}
						else
						{
							// Other header lines are skipped until the wait time passes; this
							// check runs only after readLine returns a line.
							if (System.currentTimeMillis() - m > (1000 * wait_seconds))
							{
								timeout = true;
							}
							
							if (!timeout)
							{
								lastInputLine = inputLine;
								continue;
							}
						}
					}
					
					if (!timeout && nextBytes > 0)
					{
						int count = 0;
						do
						{
							// The chunk is read a character at a time, so its line breaks are kept; each
							// character counts its UTF-8 bytes, as the chunk size does.
							int c = in.read();
							if (c == -1) break;
							// Example: 'A' counts 1, U+00E9 counts 2, U+20AC counts 3, and each
							// half of a surrogate pair counts 2, so a four-byte character counts
							// 4.
							count += (c < 0x80) ? 1 : (c < 0x800 || Character.isSurrogate((char) c)) ? 2 : 3;
							
							// When count reaches nextBytes exactly, the chunk is done: its line
							// break is consumed and the next size line is parsed. A size of 0 or
							// end of stream stops reading, and a size line that fails to parse
							// leaves nextBytes unchanged.
							if (count == nextBytes)
							{
								count = 0;
								
								sb.append((char) c);
								in.readLine();	// the line break that ends the chunk
								inputLine = in.readLine();
								if (inputLine == null) break;
								
								try
								{
									int val = Integer.parseInt(inputLine, 16);
									nextBytes = val;
									if (nextBytes <= 0) break;
								}
								catch (java.lang.Throwable t)
								{
									// Ignore.
								}
							}
							else
							{
								sb.append((char) c);
							}
							
							if (System.currentTimeMillis() - m > (1000 * wait_seconds))
							{
								timeout = true;
								break;
							}
						}
						while (true);
					}
					
					// One-shot calls close the reader here; kept-alive ones leave it open for the
					// next call.
					if (closeSocketAfter) in.close();
					
					if (!timeout)
					{
						// Example: for MethodName "getUser" and a body with <getUserReturn
						// xsi:type="x">42</getUserReturn>, start moves past the first '>' after
						// the name and the result is "42".
						String returnparam = MethodName + "Return";
						String fullrv = null;
						
						fullrv = returnparam;
		
						String res = sb.toString();
						
						int end = res.indexOf("</" + returnparam + ">");
						// The search omits the leading '<', so an element with a namespace prefix
						// such as ns:getUserReturn is also matched.
						int start = res.indexOf(fullrv);
						if (start >= 0)
						{
							for (int j = start; j < res.length(); j++)
							{
								if (res.charAt(j) == '>')
								{
									start = j + 1;
									break;
								}
							}
						}
						
						String reslow = res.toLowerCase();
						
						// A faultstring element in any letter case raises an exception that holds
						// both the reply and the sent envelope.
						if (reslow.toLowerCase().contains("<faultstring>"))
						{
							throw new DataResourceException("An error occurred while calling the web service: '" + res + ".  SOAP envelope: " + xml);
						}
						else if (start >= 0 && end > 0)
						{
							retval = res.substring(start, end);
						}
					}
					else
					{
						// A timeout returns this text as the result instead of throwing.
						retval = "Error: response timed out.";
					}
					
					break;
				}
			}
			catch (java.lang.ThreadDeath tdd)
			{
				try
				{
					if (sock != null) sock.close();
				}
				catch (IOException ioe)
				{
					// Ignore.
				}
				sock = null;
				output = null;
				input = null;
				
				throw tdd;
			}
			catch (java.lang.Throwable t)
			{
				try
				{
					if (sock != null) sock.close();
				}
				catch (IOException ioe)
				{
					// Ignore.
				}
				sock = null;
				output = null;
				input = null;
				
				throw new DataResourceException(t.getMessage(), t);
			}
			finally
			{
				// For one-shot calls the socket is closed whether or not an exception occurred.
				if (socket != null && closeSocketAfter)
				{
					try
					{
						socket.close();
					}
					catch (IOException ioe)
					{
						// Ignore.
					}
					sock = null;
					output = null;
					input = null;
				}
			}
			
			// The extracted result, not the raw reply, is written to realOutputStream as UTF-8;
			// this method does not flush or close that stream.
			if (realOutputStream != null)
			{
				try
				{
					realOutputStream.write(retval.getBytes("UTF-8"));
				}
				catch (IOException ioe)
				{
					throw new DataResourceException(ioe.getMessage(), ioe);
				}
			}
			return retval;
		}
	}
}
