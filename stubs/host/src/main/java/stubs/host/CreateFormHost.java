package stubs.host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.json.Json;
import jp.co.evnonix.util.Environment;
import net.belvilia.montblanc.CreateForm;
import net.belvilia.montblanc.CreateFormMode;
import net.belvilia.montblanc.FileInputData;
import net.belvilia.montblanc.Opts;
import net.belvilia.montblanc.Output;
import net.belvilia.montblanc.Result;

/**
 * Stand-in for the host application that calls CreateForm, which none of the project's files
 * holds: it runs one FormCast transaction on an input file, then posts a job for a site it creates
 * first, and prints what the stores hold.
 *
 * <pre>java stubs.host.CreateFormHost &lt;input file&gt; &lt;output dir&gt;</pre>
 */
public class CreateFormHost {
	public static void main(String[] args) throws Exception {
		File input = new File(args[0]);
		File outDir = new File(args[1]);
		Store.init("service", new Environment());
		Store.enableContentsResourceName("data");

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("job.available", "1");
		Opts opts = new Opts();
		opts.add("q", "form.qdf");
		Output output = new Output(Output.Type.FILE, new File(outDir, "runtime.pdf").getPath());
		Result result = new CreateForm().executeRuntime(CreateFormMode.CAST, opts, output, new FileInputData(input), properties);
		System.out.println("result code: " + result.code);
		print("job", Store.open("job").get(result.jobId));
		print("transaction", result.transactionEntry);

		Entry site = new Entry();
		site.setProperty("cf.mode", "FormCast");
		site.setProperty("cf.out.type", "file");
		site.setProperty("cf.out.todir", outDir.getPath());
		site.setProperty("cf.opts", "-qsite.qdf");
		String siteId = Store.open("site").post(site);
		Map<String, String> job = new HashMap<String, String>();
		job.put("in", input.getPath());
		job.put("in.name", input.getName());
		job.put("pjs.site.id", siteId);
		String jobId = new CreateForm().postJob(job);
		System.out.println("posted job: " + jobId);
		print("posted job", Store.open("job").get(jobId));

		Store.closeAll();
		System.exit(0);
	}

	static void print(String title, Entry entry) {
		System.out.println(title + ": " + (entry == null ? "null" : entry.id + " " + Json.toJson(entry.data)));
	}
}
