/*
 * Command-line tool that either runs a full release and then a full build through the releases web
 * server, or stages an existing build generation on the staging web server. main parses
 * "name=value" arguments into the shared static map, packs them into a positional array and picks
 * the mode from whether a "generation" argument is present. The release mode scrapes a session id
 * and command ids from HTML responses, then polls an Oracle table until each command reports done
 * or error. The staging mode logs in with a cookie-keeping HTTP client, waits for the build's
 * index page and then requests the staging action. Any failure ends the process with exit code -1.
 */
package com.meltetra.ecommerce.tools.build_system_releaser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Main {
	/**
	 * Sleep in milliseconds between polls of the build_commands table, so each poll is three
	 * seconds apart.
	 */
	private static final int TIMEOUT = 3000;
	/**
	 * Shared between calls and cleared at the start of parseArguments; enum keys make iteration
	 * follow ARG declaration order.
	 */
	private static TreeMap<ARG,Argument> map = new TreeMap<ARG,Argument>();
	private static String DELIMETER = "=";
	/**
	 * Both base URLs can be overridden with JVM system properties; the defaults are used
	 * otherwise.
	 */
	private static final String RELEASES_URL = System.getProperty("releases.url", "https://releases.example");
	private static final String STAGING_URL = System.getProperty("staging.url", "https://staging.example");
	public static void main(String[] args) {
		Main m = new Main();
		// Exits through usage when fewer than five non-empty arguments were recognised.
		String[] res =  parseArguments(args);		
		
		boolean isGENERATION = false;
		boolean isSVN = false;
		boolean isINSTALLATION = false;
		// Mode flags come from the raw arguments, so "generation=" with an empty value still
		// selects staging mode even though its value was dropped from res.
		for (String str:args){
			if (str.startsWith(ARG.GENERATION.getParamName())){
				isGENERATION = true;
			}
			if (str.startsWith(ARG.SVN_LABEL.getParamName())){
				isSVN = true;
			}
			if (str.startsWith(ARG.INSTALLATION.getParamName())){
				isINSTALLATION = true;
			}
		}
		
		if (!isGENERATION){
			if (isSVN){
				// With login, password, project, the three Oracle values and svn given, svn lands
				// in res[6].
				m.process(res[0],res[1],res[2],res[3],res[4],res[5],res[6]);			
			}else{
				m.process(res[0],res[1],res[2],res[3],res[4],res[5],null);
			}
		}else{
			// Staging defaults to the "dev" installation when no env argument is given.
			String installation = "dev";
			if (isINSTALLATION){
				installation = res[5]; 
			}
			// Indices assume the Oracle arguments are absent: res holds login, password, project,
			// generation, siteId, env in that order, so res[4] is the site id and res[3] the
			// generation number.
			m.process(res[0],res[1],res[2],Integer.parseInt(res[4]),res[3],installation);
		}
		
	}
	
	/**
	 * Collects recognised arguments into map and returns their values in ARG declaration order,
	 * with absent or empty parameters skipped rather than left as gaps, so positions depend on
	 * which arguments were supplied; unused slots of the seven stay null.
	 */
	private static String[] parseArguments(String[] args){
		map.clear();
		Class<ARG> dc = ARG.BUILD_SYSTEM_LOGIN.getDeclaringClass();
		Field[] fld = dc.getDeclaredFields();
		try{
			for (Field f:fld){
				String name = f.getName();
				// Keeps only the enum constants, dropping the lowercase instance fields and any
				// synthetic name containing '$'.
				if (!Character.isLowerCase(name.charAt(0)) && name.indexOf("$") < 0){//filter out only fields 
					ARG e1 = Enum.valueOf(ARG.class, name);
					
					for(String str:args){	
						// Prefix match, so "projectX=a" is also taken as project; several matches
						// for one parameter overwrite each other, the last one winning.
						if (str.startsWith(e1.getParamName())){
							// Value is everything after the first '='; with no '=' indexOf gives
							// -1, so the whole argument becomes the value.
							int index = str.indexOf(DELIMETER) + 1;
							Argument arg = new Argument(str.substring(index),e1);
							// Blank values are not stored, so they do not count toward the minimum
							// of five.
							if (arg.getValue()!=null && arg.getValue().trim().length()!=0){
								map.put(e1, arg);
							}
						}															
					}				 
				}
			}
			if (map.size()<5) usage();
		}catch(Exception e){
			e.printStackTrace();
		}
		String[] res = new String[7];
		int i=0;
		// Packs values densely: with bslogin, bspassword, project and generation, siteId given,
		// res[3] is the generation and res[4] the site id.
		for (ARG k:map.keySet()){
			res[i] = map.get(k).getValue();
			i++;
		}
		return res;
	}
	
	/**
	 * Prints every parameter as "name=<value>" in declaration order and terminates the JVM with
	 * -1.
	 */
	private static void usage(){
		Class<ARG> dc = ARG.BUILD_SYSTEM_LOGIN.getDeclaringClass();
		Field[] fld = dc.getDeclaredFields();
		StringBuffer sb = new StringBuffer("usage is: releaser.jar -jar ");
		TreeMap<ARG,String> mp  = new TreeMap<ARG,String>();
		try{
			for (Field f:fld){
				String name = f.getName();
				if (!Character.isLowerCase(name.charAt(0)) && name.indexOf("$") < 0){												
					ARG e1 = Enum.valueOf(ARG.class, name);					
					mp.put(e1, e1.getParamName()+DELIMETER+"<value>");					
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		for (ARG arg:mp.keySet()){		
			String val = mp.get(arg);
			sb.append(" " +val);
		}
		
		
		System.out.println(sb.toString());
		System.exit(-1);
	}
			

	
	/**
	 * Release mode: asks the releases server for a full release (optionally from a tag), waits in
	 * the database for it to finish, then requests a full build of the resulting release and waits
	 * again.
	 */
	private void process(String login, String password,String project,String oracleurl,String sqlusername,String sqlpassword,String svn){
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try{	
			
			// Sends HTTP Basic credentials; this page is read only to obtain the session id reused
			// in the next two requests.
			URL url = new URL(RELEASES_URL+"/project.jsp?proj="+project);
			String userPassword = login+":"+password;
			String encoding = java.util.Base64.getEncoder().encodeToString(userPassword.getBytes());
			URLConnection uc = url.openConnection();
			uc.setRequestProperty("Authorization", "Basic " + encoding);
			InputStream content = uc.getInputStream();
			BufferedReader in   = 
			    new BufferedReader (new InputStreamReader (content));
			String line;			
			String sessionId = "";
			int index1,index2;
			while ((line = in.readLine()) != null) {				
				// For a line containing "x;jsessionid=ABC?proj=p", the id is "ABC"; a match at
				// column 0 is ignored because the test is > 0.
				if ((index1 = line.indexOf(";jsessionid="))>0){
					if ((index2 = line.indexOf("?",index1))>index1){
						sessionId = line.substring(index1+";jsessionid=".length(),index2);
						break;
					}
				}
			}	
			
			
			
			System.err.println("SID="+sessionId);
			
			
			// A blank svn value is treated the same as none, giving a release without a reltag
			// parameter.
			if (svn!=null && svn.trim().length()!=0){
				url   = 
				    new URL (RELEASES_URL+"/project.jsp;jsessionid="+sessionId+"?proj="+project+"&confirm=yes&submit=fullrelease&reltag="+svn);
				System.out.println("SVN TAG/BRUNCH="+svn);
			}else{
				url   = 
				    new URL (RELEASES_URL+"/project.jsp;jsessionid="+sessionId+"?proj="+project+"&confirm=yes&submit=fullrelease");
			}
			
			
			
			uc = url.openConnection();
			uc.setRequestProperty("Authorization", "Basic " + encoding);
		    content = uc.getInputStream();	    
		    in   = 
			    new BufferedReader (new InputStreamReader (content));
		    String pk = "";
		    while ((line = in.readLine()) != null) {
		    	// The command id is the text between "monitor.jsp?track=" and the next single
		    	// quote, and is also the key in build_commands.
		    	if ((index1 = line.indexOf("monitor.jsp?track="))>0){
					if ((index2 = line.indexOf("'",index1))>index1){						
						pk = line.substring(index1+"monitor.jsp?track=".length(),index2);
						if (pk.trim().length()>0){
							System.out.println("RELEASE:"+ pk);
							break;
						}
					}
				}		    	
		    }			
		   
		    // No command id means nothing can be tracked, so the run ends with -1.
		    if (pk.trim().length()==0){//didnt find the command number
		    	System.exit(-1);
		    }
		    
	
		   
		    
		    // Up to 3000 polls at three seconds each, about two and a half hours, before giving up
		    // on the release.
		    int max = 3000;
			String status,value="";
			int i = 0;
			Class.forName("oracle.jdbc.driver.OracleDriver");			
			connection =DriverManager.getConnection(
					oracleurl,
					sqlusername,
					sqlpassword);  
		    stmt = connection.prepareStatement("select command_status,command_result from build_commands where command_id=?");
		    stmt.setString(1, pk);
		    

		    while (i<max){
		    	Thread.currentThread().sleep(TIMEOUT);
		    	// Re-executes the same prepared statement each time; the previous result set is
		    	// replaced without being closed.
		    	rset = stmt.executeQuery();
		    	if (rset.next()){
		    		status = rset.getString(1);
		    		System.out.println("status:"+ status);
		    		
    				if ("done".equalsIgnoreCase(status)){
    					value = rset.getString(2);
    					System.out.println("DONE FULL RELEASE");
    					break;
    				}else if ("error".equalsIgnoreCase(status)){
    					value = rset.getString(2);
						// Resources are closed here because System.exit does not return, so the
						// finally block below never runs on this path.
						if (rset!=null){
							try{
								rset.close();
							}catch(Exception e){}
				    	}
				    	if (stmt!=null){
				    		try{
				    			stmt.close();
				    		}catch(Exception e){}
				    	}
				    	if (connection!=null){
				    		try{
				    			connection.close();
				    		}catch(Exception e){}
				    	}
    					
    					System.out.print("error in DB:"+value);
    					System.exit(-1);
    				}
    				
		    		i++;
		    	}else{
		    		i++;
		    	}	    	
		    }
		    
		    // The release name runs from "cmx-" to the end of the result text; if no "cmx-" is
		    // present, including after the poll limit with value still empty, substring(-1) throws
		    // and the generic catch exits with -1.
		    int index = value.indexOf("cmx-");
		    String relName = value.substring(index);
		    
		    // The full build is requested for that release name within the same server session.
		    url   = 
			    new URL (RELEASES_URL+"/project.jsp;jsessionid="+sessionId+"?proj="+project+"&confirm=yes&submit=fullbuild&rel="+relName);
			
			uc = url.openConnection();
			uc.setRequestProperty("Authorization", "Basic " + encoding);
		    content = uc.getInputStream();
		    in   = 
			    new BufferedReader (new InputStreamReader (content));
		    pk = "";
		    while ((line = in.readLine()) != null) {
		    	if ((index1 = line.indexOf("monitor.jsp?track="))>0){
					if ((index2 = line.indexOf("'",index1))>index1){						
						pk = line.substring(index1+"monitor.jsp?track=".length(),index2);
						if (pk.trim().length()>0){
							System.out.println("BUILD:"+ pk);
							break;
						}
					}
				}
		    }			
		   
		    if (pk.trim().length()==0){//didnt find the command number
		    	System.exit(-1);
		    }
		    
		    
			// A billion polls at three seconds each leaves the build wait unbounded in practice.
			max = 1000000000;
			// Closed before the variable is reassigned to the second query, which reads only the
			// status.
			stmt.close();
			stmt = connection.prepareStatement("select command_status from build_commands where command_id=?");
			stmt.setString(1, pk);
			for (i=0;i<max;i++){
		    	Thread.currentThread().sleep(TIMEOUT);
		    	rset = stmt.executeQuery();
		    	if (rset.next()){
		    		status = rset.getString(1);
					if ("done".equalsIgnoreCase(status)){
						System.out.println("DONE FULL BUILD");
						break;
					}else if ("error".equalsIgnoreCase(status)){
						if (rset!=null){
							try{
								rset.close();
							}catch(Exception e){}
				    	}
				    	if (stmt!=null){
				    		try{
				    			stmt.close();
				    		}catch(Exception e){}
				    	}
				    	if (connection!=null){
				    		try{
				    			connection.close();
				    		}catch(Exception e){}
				    	}
						// On a build error the process exits with -1; "done" breaks out and falls
						// through to the finally cleanup.
						System.exit(-1);
					}			    		
		    	}		    	
		    }		    
		    
		}catch(MalformedURLException x){
			x.printStackTrace();
			System.exit(-1);
		}catch(IOException x){
			x.printStackTrace();
			System.exit(-1);
		}catch(Exception x){
			x.printStackTrace();
			System.exit(-1);
		}finally{			    
		    
		    // Runs on normal completion and on the exception paths that fall into the catches
		    // below.
		    if (rset!=null){
		    	try{
		    		rset.close();
		    	}catch(Exception e){}		    		
		    }
		    if (stmt!=null){
		    	try{
		    		stmt.close();
		    	}catch(Exception e){}
		    }			    
		    
		    if (connection!=null){
		    	try{
		    		connection.close();
		    	}catch(Exception e){
		    		e.printStackTrace();
		    		// A failure closing the connection still turns the run into exit code -1.
		    		System.exit(-1);
		    	}
		    }			    
		}
		   
	}
	
	/**
	 * Staging mode: logs in to the staging server, waits until the generated build's index page
	 * answers, then requests its staging action.
	 */
	private void process(String login, String password,String project,int siteId, String generationNumber, String installation){
		try{	
			String urlLogin   = STAGING_URL+"/login.jsp";
			// With project "shop", site 12, generation "5" and installation "dev" this is
			// STAGING_URL/build/shop/12/cmx-build-5/dpdev/select.do?confirm=Submit.
			String urlString   = STAGING_URL+"/build/"+project+"/"+siteId+"/cmx-build-"+generationNumber+"/dp"+installation+"/select.do?confirm=Submit";
			String urlStringIndex   = STAGING_URL+"/build/"+project+"/"+siteId+"/cmx-build-"+generationNumber+"/index.htm";
			DefaultHttpClient httpclient = new DefaultHttpClient();
			
			// The trust store path must be set through javax.net.ssl.trustStore; when it is unset,
			// creating the File fails and the outer catch exits with -1.
			String keyStoreLocation= System.getProperty("javax.net.ssl.trustStore");
			KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());

			
			
		    FileInputStream instream = new FileInputStream(new File(keyStoreLocation));
		    try {
		    	// The trust store password defaults to the staging login password when its
		    	// property is not set; a load failure is only printed.
		    	trustStore.load(instream, System.getProperty("javax.net.ssl.trustStorePassword", password).toCharArray());
		    } catch (Exception e){
		    	e.printStackTrace();
		    	
		    }finally {
		        instream.close();
		    }
		    
		    // Registers HTTPS on port 443 with a socket factory built from that trust store, so
		    // server certificates are checked against it.
		    SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
		    Scheme sch = new Scheme("https", socketFactory, 443);
		    httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		    
		    // The first GET collects the initial session cookies, which the client's cookie store
		    // then sends with the login POST.
		    HttpGet httpget = new HttpGet(urlLogin);
		    

		    System.out.println("executing request " + httpget.getRequestLine());
		    HttpResponse response = httpclient.execute(httpget);
		    HttpEntity entity = response.getEntity();

		    System.out.println("Login form get: " + response.getStatusLine());
		    if (entity != null) {
		        // Each entity is consumed so the connection is released before the same client
		        // sends its next request.
		        entity.consumeContent();
		    }

		    System.out.println("Initial set of cookies:");
		    List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		    if (cookies.isEmpty()) {
		        System.out.println("None");
		    } else {
		        for (int i = 0; i < cookies.size(); i++) {
		            System.out.println("- " + cookies.get(i).toString());
		        }
		    }

		    // Form login with j_username and j_password; the cookies stored after this response
		    // carry the authenticated session.
		    HttpPost httpost = new HttpPost(STAGING_URL+"/authenticate");

		    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		    nvps.add(new BasicNameValuePair("j_username", login));
		    nvps.add(new BasicNameValuePair("j_password", password));		    
		    

		    httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		    response = httpclient.execute(httpost);
		    entity = response.getEntity();

		    
		    System.out.println("Login form get: " + response.getStatusLine());
		    if (entity != null) {
		        entity.consumeContent();
		    }

		    System.out.println("Post logon cookies:");
		    cookies = httpclient.getCookieStore().getCookies();
		    if (cookies.isEmpty()) {
		        System.out.println("None");
		    } else {
		        for (int i = 0; i < cookies.size(); i++) {
		            System.out.println("- " + cookies.get(i).toString());
		        }
		    }
		    
		    
		    int maxTimeOut = 1000;
		    boolean indexStatus = false;
		    // Checks once a second, up to 1000 times (about 16 minutes), until index.htm returns
		    // HTTP 200.
		    for (int i=0;i<maxTimeOut;i++){
		    	Thread.currentThread().sleep(1000);
		    	
			    httpget = new HttpGet(urlStringIndex);
				response = httpclient.execute(httpget);
				entity = response.getEntity();
				if (entity != null) {
			         entity.consumeContent();
			    }
				
				if(response.getStatusLine().getStatusCode()==200){
					indexStatus = true;
					break;
				}
				
		    }
		    
		    // The staging action is never requested if the build's index page did not come up.
		    if (!indexStatus){
		    	System.out.println(urlStringIndex+ " not answered!");
		    	System.exit(-1);
		    }				    
								    
		    httpget = new HttpGet(urlString);
		    

		    System.out.println("executing request " + httpget.getRequestLine());
		    response = httpclient.execute(httpget);
		    entity = response.getEntity();

		    // The status of the staging request is only printed; any response code lets the method
		    // finish normally.
		    System.out.println("stage command get: " + response.getStatusLine());
		    if (entity != null) {
		        entity.consumeContent();
		    }
		    
		    // Shutting down the connection manager closes the client's open connections.
		    httpclient.getConnectionManager().shutdown();
		    		    

		}catch(Exception x){
			x.printStackTrace();
			System.exit(-1);
		}
		   
	}	
	
	


}
