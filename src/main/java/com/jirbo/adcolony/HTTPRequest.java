/*
 * Sends one HTTP/1.0 POST over a raw socket to port 80 and returns the status line followed by the
 * body decoded as UTF-8, or "ERROR" on any exception. The header is read one byte at a time up to
 * the blank line, and its Content-Length, when present, bounds the body read.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

//// Low-level HTTP post request.

class HTTPRequest
{
	static String post(String url,String body,String mimetype)
	{
		String host = url;
		String path = "/";
		int port = 80;
		Socket socket = null;
		
		try
		{
			if (url.toLowerCase().startsWith("http://"))
				url = url.substring(7);
			
			int slash_index = url.indexOf('/');
			if (slash_index != -1)
			{
				path = url.substring(slash_index);
				host = url.substring(0,slash_index);
			}
			
			socket = new Socket(host,port);
			socket.setSoTimeout(AdColony.timeout_ms);
			
			PrintStream out = new PrintStream(socket.getOutputStream());
			InputStream in = socket.getInputStream();
			
			// Content-Length counts the body's bytes in the platform default charset.
			out.print("POST " + path + " HTTP/1.0\r\n" +
				"Host: " + host + "\r\n" +
				"Content-Type: " + mimetype + "\r\n" +
				"Content-Length: " + body.getBytes().length + "\r\n\r\n" +
				body + "\r\n\r\n");
				
			out.flush();
			
			StringBuilder buffer = new StringBuilder();
			int ch = in.read();
			
			while (ch != -1)
			{
				// Each byte is cast straight to a char, and only the last four characters are
				// searched, so the loop stops right after the first CRLF CRLF.
				buffer.append((char) ch);
							
				//// Locate the end of the HTTP response header.
				if (buffer.length() >= 4 && 
		    		buffer.indexOf("\r\n\r\n",buffer.length()-4)>=0)
			  	break;
				
			  ch = in.read();
			}
			
			//// Read the length of the payload from the header.
			String header = buffer.toString();
			int content_length = -1;
			String content_length_str = "Content-Length:";
			// The header name is matched case-insensitively, and its value runs to the next CRLF
			// with spaces trimmed, so "Content-Length:  42 " gives 42; a non-numeric value throws
			// and the method returns "ERROR".
			int header_index = header.toLowerCase().indexOf(content_length_str.toLowerCase());
			
			if (header_index >= 0)
			{
				int value_start = header_index + content_length_str.length();
				int line_end = header.indexOf("\r\n", value_start);
				String length_str = header.substring(value_start,line_end);
			
				while (length_str.charAt(0)==' ')
					length_str = length_str.substring(1);
			
				while (length_str.charAt(length_str.length() - 1)==' ')
					length_str = length_str.substring(0, length_str.length() - 1);
				
				content_length = Integer.parseInt(length_str);
			}
			else
			{
				AdColony.logError("Missing Content-Length in response header.");
			}
			
			//// Read the payload; without a content length, read until the stream ends.
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			// A length of -1 never reaches 0, so the body is read to end of stream; a positive
			// length counts down to 0.
			while (content_length != 0)
			{
				ch = in.read();
				
				if (ch == -1)
					break;
					
				payload.write(ch);
				
				if (content_length > 0)
					--content_length;
			}
			
			socket.close();
			//// The status line comes first, so that callers can check it.
			return(header.substring(0, header.indexOf("\r\n") + 2) + payload.toString("UTF-8"));
		}
		catch (Exception e)
		{
			AdColony.logError("HTTP POST failed:");
			AdColony.logError(e.toString());
			// Errors while closing are ignored so the caller still gets "ERROR".
			try { if (socket != null) socket.close(); } catch (IOException closing) {}
			return "ERROR";
		}
	}	
}
