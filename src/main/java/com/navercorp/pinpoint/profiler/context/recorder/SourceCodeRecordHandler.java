/*
 * Dumps instrumented class bytecode to disk for inspection. byteCode2Source builds a path from the
 * simple class name under a sourceCode folder in the agent output path, and handle writes the
 * bytes there. Callers obtain the single instance through getInstance, and any failure is printed
 * to stderr and not rethrown.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.profiler.metadata.StringMetaDataService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the instrumented bytecode of a class as a .class file named by its simple class name
 * in the sourceDir folder of the agent's output path.
 */
public class SourceCodeRecordHandler {

	StringMetaDataService stringMetaDataService;
	static volatile SourceCodeRecordHandler instance;
	final static String sourceDir = "sourceCode";
	
	static PLogger pLogger = PLoggerFactory
			.getLogger(SourceCodeRecordHandler.class);

	private SourceCodeRecordHandler(StringMetaDataService stringMetaDataService) {
		this.stringMetaDataService = stringMetaDataService;

	}

	/**
	 * Only the first caller's stringMetaDataService is kept; later arguments are ignored.
	 */
	public static SourceCodeRecordHandler getInstance(
			StringMetaDataService stringMetaDataService) {
		if (instance == null) {
			synchronized (SourceCodeRecordHandler.class) {
				if (instance == null)
					instance = new SourceCodeRecordHandler(stringMetaDataService);
			}
		}
		return instance;
	}

	public void byteCode2Source(String className, InstrumentClass ic){
		try {
			File dir = PinpointArgumentAnalyzer.getOutputPath().resolve(sourceDir).toFile();
			if(!dir.exists()){
				dir.mkdirs();
			}
			// Strips the package part, so "com.a.Foo" becomes "Foo", and same-named classes from
			// different packages map to the same path.
			if(className.lastIndexOf(".") > 0){
				className = className.substring(className.lastIndexOf(".")+1);
			}

			String sourceCodePath = dir.getAbsolutePath() + "/" + className + ".class";
			byte[] bytes = ic.toBytecode();
			handle(sourceCodePath, bytes);
		} catch (Throwable e) {
			// Catching Throwable keeps any failure, including errors, from reaching the caller.
			e.printStackTrace();
		}
	}

	private void handle(String sourceCodePath, byte[] bytes) {
	
		try {
			FileOutputStream fileOut = null;
			BufferedOutputStream bufferedOut = null;
			File sourceFile = new File(sourceCodePath);
			if (!sourceFile.exists()) {
				sourceFile.createNewFile();
			}
			// FileOutputStream truncates an existing file, so each write replaces the earlier
			// contents.
			fileOut = new FileOutputStream(sourceFile);
			bufferedOut = new BufferedOutputStream(fileOut);
			try {
				bufferedOut.write(bytes);
				bufferedOut.flush();
			} finally {
				// Closing in finally releases the file even when the write fails.
				bufferedOut.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
