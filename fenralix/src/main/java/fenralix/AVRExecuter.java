/*
 * Runs one external command line and turns its error output into progress and a result code. run
 * starts the process and hands its error stream to an OutputHandler thread. It discards standard
 * output, waits for the process and then the thread, and copies the handler's result. The handler
 * echoes each line to a fresh workbench console, advances the progress monitor on known phrases
 * and on '#' characters, and destroys the process on timeout or port-open messages. Read getResult
 * only after run has returned.
 */
package fenralix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class AVRExecuter implements IRunnableWithProgress {

	/**
	 * The whole command line; Runtime.exec(String) splits it at whitespace into the program and
	 * its arguments.
	 */
	private String cmd;

	public AVRExecuter(String command) {
		cmd = command;
	}

	/**
	 * Runs on its own thread so the error stream is read while run drains standard output; its
	 * result field is written here and read by run only after join.
	 */
	class OutputHandler extends Thread {

		private InputStream is = null;
		private StringBuffer buffer;
		private Process parent;
		private int result = UNDEFINED;
		private IProgressMonitor monitor;
		private MessageConsole console;
		private MessageConsoleStream stream;
		
		public StringBuffer getBuffer() {
			return buffer;
		}
	
		OutputHandler(InputStream is, Process parent, IProgressMonitor monitor) {
			this.is = is;
			buffer = new StringBuffer();
			this.parent = parent;
			this.monitor = monitor;
			// console
			console = new MessageConsole("FenraLix console", null);
		    console.activate();
		    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		    // Drops any console already registered under the same name before adding this one, so
		    // repeated runs leave a single console in the view.
		    for (IConsole old : manager.getConsoles())
		    	if (old.getName().equals(console.getName()))
		    		manager.removeConsoles(new IConsole[]{old});
		    manager.addConsoles(new IConsole[]{console});
			stream = console.newMessageStream();
			stream.println("FenraLix plugin ready");
			try {
				stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public int getResult() {
			return result;
		}

		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				char ch;
				int read = 0;
				monitor.beginTask("Downloading Project", 100);
				monitor.subTask("Establishing connection to controller");
				boolean isWriting = false;
				StringBuffer line = new StringBuffer();
				// Reads one char at a time so a '#' mark is counted when it arrives, not only when
				// its line ends.
				while ((read = br.read()) > -1) {
					ch = (char) read;
					line.append(ch);
					if (ch == '\n'){
						// The text passed on still ends with its own '\n'.
						handleOutput(line.toString());
						// check if I am uploading and change to a "worked" type of
						// status so that when I encounter the '#' i can do
						// monitor.worked(1);
						if(line.toString().contains("writing flash")){
							// Set only once a whole line naming flash writing has ended, so only
							// '#' marks from the next character on count; it is never reset, so
							// later marks count too. Of the 100 work units, init 25, flash 10 and
							// eeprom 15 leave 50 for marks.
							isWriting = true;
						}
						line = new StringBuffer();
					}
					if(ch == '#' && isWriting){
						monitor.worked(1);
					}
				}
				monitor.done();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		/**
		 * Only the first matching phrase acts, so a line holding "writing flash" is never tested
		 * for "timeout". Destroying the process closes its streams, which ends the read loop here
		 * and the draining in run. SUCCESS needs "bytes of" somewhere after the first character,
		 * plus "written".
		 */
		private void handleOutput(String line) {
			buffer.append(line+"\n");
			if (line.contains("AVR device initialized and ready to accept instructions")) {
				monitor.subTask("AVR device initialized and ready to accept instructions");
				monitor.worked(25);
			}else if(line.contains("writing flash")){
				monitor.subTask("Writing Flash..");
				monitor.worked(10);
			}else if(line.contains("writing eeprom")){
				monitor.subTask("Writing eeprom...");
				monitor.worked(15);
			}else if (line.indexOf("timeout") >= 0) {
				result = TIMEOUT;
				parent.destroy();
			} else if (line.indexOf("can't open device") >= 0) {
				result = WRONG_COM_PORT;
				parent.destroy();
			} else if (line.indexOf("bytes of") > 0 && line.contains("written")) {
				result = SUCCESS;
			}
			stream.println(line);
		}
	}

	public static final int WRONG_COM_PORT = 0;

	public static final int TIMEOUT = 1;

	public static final int SUCCESS = 2;

	public static final int PROCESS_ERROR = 3;

	public static final int UNDEFINED = 4;

	/**
	 * Assigned only at the end of run, from the handler's code or PROCESS_ERROR when anything is
	 * thrown.
	 */
	public int result;

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		try {
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(cmd);

			OutputHandler error = new OutputHandler(proc.getErrorStream(),
					proc, monitor);
			error.start();

			try {
				// read what the tool writes to stdout, so that it never blocks on a full pipe
				proc.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				// closed by destroy() on a timeout or a wrong port
			}
			// Joining after waitFor makes sure the handler has processed the last lines before its
			// result is copied.
			proc.waitFor();
			error.join();
			result = error.getResult();
		} catch (Throwable t) {
			t.printStackTrace();
			result = PROCESS_ERROR;
		}

	}

	public int getResult() {
		return result;
	}

}
