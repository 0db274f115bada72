/*
 * A small command shell over the file system and processes. It keeps a static current directory
 * that the path-taking commands resolve against. sh reads lines, splits them into words, and
 * run_cmd calls the public static method whose name is the first word, passing the other words as
 * String arguments. Because of this, only methods whose parameters are all Strings can be reached
 * from the shell.
 */
package com.valralia.JSInterp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

public class os
	{
	/**
	 * The current directory. It starts at the root and changes only through cd, and only when the
	 * target is an existing directory.
	 */
	static String path = "/";

	/**
	 * Absolute names pass through unchanged. Relative names are joined to path, with no extra
	 * slash at the root: path /usr and bin give /usr/bin, while path / and etc give /etc. Dot
	 * segments are not resolved, so .. is kept as written.
	 */
	private static String adjdir(String dir)
		{
		if(dir.charAt(0) != '/')
			{
			if(path.equals("/"))
				dir = path + dir;
			else
				dir = path + "/" + dir;
			}
		return dir;
		}

	public static void cd(){ cd("/"); }
	public static void cd(String dir)
		{
		// does it start with a /? (relative to root)
		dir = adjdir(dir);
		
		// open the dir to verify
		File f = new File(dir);
		// When the target is not a directory, path keeps its old value.
		if(!f.isDirectory())
			JS.println(dir + ": not a directory");
		else
			{
			path = dir;
			System.out.println("new path: " + path);
			}
		}

	/**
	 * Runs the command and collects only its standard output. The text is echoed and also
	 * returned, and null is returned if starting or reading fails.
	 */
	public static String exec(String cmd)
		{
		try
			{
			// execute it
			Process p = Runtime.getRuntime().exec(cmd);
			InputStream is = p.getInputStream();
			byte bbuf[] = new byte[1024];
			int nr;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 1024-byte chunks until end of stream, which comes when the process closes
			// its output.
			while((nr=is.read(bbuf)) != -1)
				baos.write(bbuf,0,nr);

			// send to standard out
			byte ret[] = baos.toByteArray();
			String s = new String(ret);
			System.out.print(s);
			return s;
			}
		catch(Exception e){ JS.println(e); }
		return null;
		}

	/**
	 * Prints a file, resolved against the current directory, in 1024-byte chunks using the default
	 * charset.
	 */
	public static void get(String filename)
		throws IOException,FileNotFoundException
		{
		filename = adjdir(filename);

		// dump a file to standard out
		byte bbuf[] = new byte[1024];
		FileInputStream fis = new FileInputStream(filename);
		int len;
		while((len=fis.read(bbuf)) != -1)
			System.out.print(new String(bbuf,0,len));
		fis.close();
		}

	public static void main(String a[]){ sh(); }

	public static void pwd(){ System.out.println("path: " + path); }

	public static void dir()
		{ dir(path); }

	public static void dir(String dir)
		{
		dir = adjdir(dir);
		File f = new File(dir);
		String list[] = f.list();
		System.out.println("directory listing: " + dir);
		if(list == null)
			{
			JS.println("error reading directory");
			return;
			}

		for(int i=0;i<list.length;i++)
			{
			File tf = new File(dir,list[i]);
			if(tf.isDirectory())
				System.out.print("<dir> ");
			else
				System.out.print("      ");
			System.out.print(tf.length()+"\t");
			System.out.println(tf.getName());
			}
		}

	/**
	 * args[0] names the method, and args[1] up to args[nargs-1] become its arguments. For example
	 * "cd /tmp" calls cd(String) and "dir" calls dir().
	 */
	public static void run_cmd(int nargs,String args[])
		{
		try
			{
			Class cls = SimpleNode.chkClass("os");
			Object cmdargs[] = new Object[nargs-1];
			for(int i=1;i<nargs;i++)
				cmdargs[i-1] = args[i];

			// manufacture an argument array
			Class argtypes[] = new Class[cmdargs.length];
			// Every argument is a String, so the lookup searches for an overload whose parameters
			// are all String.
			for(int i=0;i<cmdargs.length;i++)
				argtypes[i] = cmdargs[i].getClass();

			// Invoked with a null target, which works because the commands are static methods;
			// lookup and call errors are printed, not thrown.
			Method meth = cls.getMethod(args[0],argtypes);
			meth.invoke(null,cmdargs);
			}
		catch(Exception e){ JS.println(e); }
		}

	/**
	 * Each read fills one line of at most 1024 bytes into at most 100 words; an empty line does
	 * nothing, and exit ends the loop.
	 */
	public static void sh()
		{
		byte buf[] = new byte[1024];
		String tokens[] = new String[100];
		while(true)
			{
			try {
				System.out.print("sh> "); System.out.flush();
				int nr = System.in.read(buf);
				StringTokenizer st =
					new StringTokenizer(new String(buf,0,nr));
				int cnt = 0;
				while(st.hasMoreTokens())
					tokens[cnt++] = st.nextToken();
				if(cnt > 0)
					{
					if(tokens[0].equals("exit"))
						break;
					run_cmd(cnt,tokens);
					}
				}
			catch(IOException e)
				{ JS.println("ioe: " + e); }
			}
		}

	/**
	 * Lists processes by scanning the /proc entries and skipping any whose name is not a number.
	 */
	public static void ps()
		{
		String fs[] = (new File("/proc")).list();
		for(int i=0;i<fs.length;i++)
			{
			try { int pid = Integer.parseInt(fs[i]); }
			catch(NumberFormatException e) { continue; }

			try
				{
				// get the status info
				FileInputStream fis =
					new FileInputStream("/proc/"+fs[i]+"/status");
				// The first status line has the form Name: followed by a tab, so skipping six
				// characters leaves the process name.
				String status = readln(fis).substring(6);
				fis.close();

				// get the commandline info
				fis = new FileInputStream("/proc/"+fs[i]+"/cmdline");
				// The arguments in cmdline are separated by NUL bytes, which readln turns into
				// spaces. An empty cmdline gives null, and then the name from status is printed.
				String cmdline = readln(fis);
				fis.close();

				if(cmdline != null)
					System.out.println(fs[i] + "\t" + cmdline);
				else
				System.out.println(fs[i] + "\t" + status);
				}
			catch(IOException e) {}
			}
		}

	/**
	 * Reads one line of up to 1024 bytes, stopping at end of stream, \n or \r, and turning NUL
	 * bytes into spaces.
	 */
	public static String readln(InputStream in)
		throws IOException
		{
		byte buf[] = new byte[1024];
		int cnt = 0;
		for(int i=0;i<buf.length;i++)
			{
			int c = in.read();
			if(c == -1 || c == '\n' || c == '\r')
				break;
			else if(c == 0)
				c = ' ';
			buf[cnt++] = (byte)c;
			}
		// Returns null, not an empty string, when nothing was read before the stop.
		if(cnt == 0)
			return null;
		return new String(buf,0,cnt);
		}
	}
