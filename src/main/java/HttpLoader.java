/*
 * Performs one HTTP GET or POST at a time on a single background thread and keeps the outcome for
 * polling. A caller starts the thread with startLoad, may set headers, calls request, then polls
 * isPending and reads getResult. request stores the URL and body, and scheduleRequest wakes run,
 * which calls fetch and then waits again. The state field carries this protocol: Integer.MIN_VALUE
 * before startLoad, 0 when idle, 1 while a request is queued or running, and negative codes after
 * a failure. The result is a redirect location, a String for text, an Image for images, or raw
 * bytes.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpLoader extends Thread
{
	/**
	 * ERROR and ERROR_ABORTED are stored in state, while ERROR_CANNOT_SEND is only ever returned
	 * by request.
	 */
	final static int
		STATE_IDLE = 0,
		STATE_NEED_REQUEST = 1,
		
		ERROR_CANNOT_SEND	= -1,
		ERROR				= Integer.MIN_VALUE + 1,
		
		ERROR_ABORTED			= Integer.MIN_VALUE + 2;
		
	private static HttpLoader instance = new HttpLoader();
	
    private int state;
    private boolean aborted;
    private String url;
	private byte[] requestBody;
     
    private Object result;
    
	private String contentType;
	private int contentLength;
	private int bytesRead;
	private int responseCode;

	private String userAgent;
	private String accept;
	private Vector headerNames;
	private Vector headerValues;
	
	private HttpLoader()
	{
		userAgent = null;
		accept = null;
		
		headerNames = new Vector();
		headerValues = new Vector();
		
		// Integer.MIN_VALUE marks a thread that has not been started, so isActive stays false
		// until startLoad.
		state = Integer.MIN_VALUE;
		aborted = false;
	}
	
	public static HttpLoader getInstance()
	{
		return instance;
	}

    /**
     * run finds nothing to do in either the initial state or the idle state and simply waits for a
     * notify.
     */
    public final void startLoad()
    {
		if(isActive())
			return;

        this.start();
        state = STATE_IDLE;
	}

    /**
     * Every state from ERROR upward counts as active, so a failed loader can still take new
     * requests; only the unstarted value and values of Integer.MAX_VALUE - 1 or more are inactive.
     */
    public final boolean isActive()
    {
    	if( 
			state > Integer.MIN_VALUE && 
			state < Integer.MAX_VALUE - 1
		)
			return true;
		
		return false;
    }
	
	public final boolean isPending()
	{
		if(
			isActive() &&
			state > STATE_IDLE
		)
			return true;
		
		return false;
	}
	
	/**
	 * Any negative state counts as a failure, including ERROR and ERROR_ABORTED.
	 */
	public final boolean isFailed()
	{
		if(state < STATE_IDLE)
			return true;
		
		return false;
	}
    
    public final synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public final synchronized void setAccept(String accept)
	{
		this.accept = accept;
	}
    
    public final synchronized void addHeader(String name, String value)
    {
    	headerNames.addElement(name);
    	headerValues.addElement(value);
	}
     
    /**
     * Returns ERROR_CANNOT_SEND while a request is in flight, otherwise 0. A null body means GET
     * and a non-null one means POST. The progress counters are reset here, so getBytesRead starts
     * again from zero.
     */
    public final int request(String url, byte[] body)
	{
		if(isPending())
			return ERROR_CANNOT_SEND;
		
    	this.url = url;
    	this.requestBody = body;
		
		contentLength = -1;
		bytesRead = 0;
		
		scheduleRequest();
		
		return 0;
	}

	/**
	 * After a finished request this is null for most failures, or a partially read body after an
	 * abort.
	 */
	public final Object getResult()
	{
		if(isPending())
            return null;

		return result;
	}
	
	public final int getContentLength()
	{
		return contentLength;
	}
		
	public final int getBytesRead()
	{
		return bytesRead;
	}
	
	public final int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Only sets a flag. The read loop in fetch checks it after each byte, and fetch clears it when
	 * it starts.
	 */
	public final void abort()
	{
		aborted = true;
	}
	
	/**
	 * Moves state to 1 and wakes run. It does nothing if the thread was never started or a request
	 * is already queued.
	 */
	private final synchronized void scheduleRequest()
	{
		if(!isActive() || isPending())
            return;
		
		state = STATE_NEED_REQUEST;
		notify();
	}

	/**
	 * Holds the monitor for the whole loop, and wait releases it between requests, so the
	 * synchronized setters and scheduleRequest block while a fetch runs. After a fetch, state goes
	 * back to 0 unless fetch stored an error, which then stays until the next request.
	 */
	public final synchronized void run()
	{
		while(state != Integer.MAX_VALUE - 1)
        {
            switch(state)
            {
                case STATE_NEED_REQUEST:
					
					try
					{
                        result = fetch(url, requestBody);
					}
					catch(Exception e) {}
					
					if(!isFailed())
						state = STATE_IDLE;
                    break;
            }

			try
			{
                wait();
			}
			catch(InterruptedException e) {}
		}
	}
	
	/**
	 * Returns null on errors and for an empty body, a redirect target string, or the decoded body.
	 * Failures set state to ERROR.
	 */
	private final synchronized Object fetch(String url, byte[] data)
	{
		HttpConnection connection = null;
		InputStream inputStream;
        OutputStream outputStream;
        
        aborted = false;
		
    	try {
			// create connection and set request method to either GET or POST
			connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            
            String domainStart = url;
            int idx;
            
            if((idx = domainStart.indexOf("://")) > 0)
                domainStart = domainStart.substring(idx + 3);
			
			if((idx = domainStart.indexOf('@')) > 0)
				domainStart = domainStart.substring(idx + 1);
                
            if((idx = domainStart.indexOf('/')) > 0)
                domainStart = domainStart.substring(0, idx);
            
            connection.setRequestProperty("Host", domainStart);
			
			// add User-agent, Accept and other headers

			if(userAgent != null)
				connection.setRequestProperty("User-agent", userAgent);
			
			if(accept != null)
				connection.setRequestProperty("Accept", accept);

            for(int q = 0; q < headerNames.size(); q++)
            {
            	connection.setRequestProperty((String)headerNames.elementAt(q),
					(String)headerValues.elementAt(q));
			}
			
			// Extra headers apply to one request only: they are cleared once they are set on the
			// connection.
			headerNames.removeAllElements();
			headerValues.removeAllElements();
			
			// write data to the connection, if present
			if (data != null) {
				connection.setRequestMethod(HttpConnection.POST);
                if((outputStream = connection.openOutputStream()) == null)
				{
					connection.close();
					state = ERROR;
					return null;
				}

				outputStream.write(data);
				outputStream.close();
			}
			
			// For a redirect status, the Location header is returned as the result without being
			// followed; any other status besides 200 is an error.
			responseCode = connection.getResponseCode();

            switch(responseCode)
            {
                case HttpConnection.HTTP_OK:
                    break;
                    
                case HttpConnection.HTTP_TEMP_REDIRECT:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_SEE_OTHER:
                    String location = connection.getHeaderField("Location");
                    connection.close();
                    return location;
            
                default:
                    connection.close();
                    state = ERROR;
                    return null;
            }

			// -1 means the server sent no length.
			contentLength = connection.getHeaderFieldInt("Content-length", -1);
			
			byte[] body = null;
			
			if(contentLength == 0)
			{
				connection.close();
                return body;
			}
                
			// Bodies are limited to half the free heap. With 400000 bytes free, a declared length
			// above 200000 fails, and an unknown length gets a 200000-byte buffer.
			long maxLength = Runtime.getRuntime().freeMemory() / 2;
			
			if(contentLength < -1 || contentLength > maxLength)
			{
				connection.close();
				state = ERROR;
				return null;
			}
                
           	if(contentLength == -1)
				body = new byte[(int)maxLength];
			else body = new byte[contentLength];
			
			contentType = connection.getHeaderField("Content-type");
            
            if((inputStream = connection.openInputStream()) == null)
			{
				connection.close();
                state = ERROR;
				return null;
			}

			int nextByte;
			
			// read, content into a memory buffer
            while(this.bytesRead < body.length && (nextByte = inputStream.read()) >= 0)
            {
                // bytesRead grows during the read, so another thread can show progress against
                // getContentLength. An abort keeps the bytes read so far.
                body[this.bytesRead++] = (byte)nextByte;
                //若取消传输
                if(aborted)
				{
					state = ERROR_ABORTED;
					break;
				}
            }

			inputStream.close();
			connection.close();
            	
			// convert to image, if content-type is image/*
           	if(contentType == null)
				return body;

			if(contentType.startsWith("text/") || contentType.equals("text/xml"))
				return new String(body, 0, bytesRead);
			else if(contentType.startsWith("image/"))
				return Image.createImage(body, 0, bytesRead);
			
			return body;
		}
		catch (Exception e) {
			try {
				state = ERROR;
                connection.close();
			} catch (IOException ioe) {
            }
		}

		return null;
	}
}
