package net.belvilia.montblanc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.evnonix.debonair.Entry;
import jp.co.evnonix.debonair.Store;
import jp.co.evnonix.util.ApplicationProperties;
import jp.co.evnonix.util.Environment;
import stubs.MongodStandIn;

/**
 * CreateForm and the store hooks, with the shipped conf/ (hooks registered in default.js), the
 * MongoDB stand-in in this JVM and the runtime stand-in (stubs/bin) on PATH.
 */
public class MontblancTest {
	/**
	 * Shared by file() for inputs and by site() as cf.out.todir.
	 */
	static File dir;

	@BeforeClass
	public static void setup() throws Exception {
		int port = new MongodStandIn().start("127.0.0.1", 0);
		ApplicationProperties.getInstance().setProperty("mongo.host", "127.0.0.1");
		ApplicationProperties.getInstance().setProperty("mongo.port", String.valueOf(port));
		Store.init("service", new Environment());
		Store.enableContentsResourceName("data");
		dir = Files.createTempDirectory("montblanc").toFile();
	}

	/**
	 * Overwrites a file of the same name, which is why each test picks its own name.
	 */
	static File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** With no job.available a job expires at once (a day later its transaction). */
	static Entry job(String id) throws Exception {
		return Store.open("job").getWithExpired(id);
	}

	@Test
	public void executeRuntimeRunsTheRuntime() throws Exception {
		// The space in the name checks that Transaction.dispatch quotes the -o token and unquote
		// strips the quotes again, so the runtime gets one path.
		File out = new File(dir, "out file.pdf");
		Opts opts = new Opts();
		opts.add("q", "form.qdf");
		Result result = new CreateForm().executeRuntime(CreateFormMode.CAST, opts,
				new Output(Output.Type.FILE, out.getPath()), new FileInputData(file("in.csv", "a,b\n")));
		assertEquals(0, result.code);
		assertEquals("a,b\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		assertEquals("done", result.transactionEntry.getProperty("job.status"));
		assertEquals("FormCast", result.transactionEntry.getProperty("cf.mode"));
		Entry job = job(result.jobId);
		assertEquals("done", job.getProperty("job.status"));
		// One run counts once in job.times and once in the counter for its mode.
		assertEquals("1", job.getProperty("job.times"));
		assertEquals("1", job.getProperty("job.times.cast"));
		assertEquals(result.transactionId, job.getProperty("last.transaction.id"));
		// Transaction.cleanup must have removed the work directory named by the transaction id.
		assertFalse(new File(new Environment().getWorkJobsDir(), result.transactionId).exists());
	}

	@Test
	public void executeRuntimeFailures() throws Exception {
		// No data entry has this id, so Transaction.writeData writes no file and the runtime gets
		// a path to a missing file; exit code 2 is expected.
		Result missing = new CreateForm().executeRuntime(CreateFormMode.PRINT, new Opts(), new Output(),
				new ResourceInputData("no-such-data"));
		assertEquals(2, missing.code);
		assertEquals("fail", missing.transactionEntry.getProperty("job.status"));
		assertEquals("fail", job(missing.jobId).getProperty("job.status"));

		// NONE has no driver class, so dispatch puts -1 into cf.result.code without running
		// anything.
		Result none = new CreateForm().executeRuntime(CreateFormMode.NONE, new Opts(), new Output(),
				new FileInputData(file("none.csv", "x")));
		assertEquals(-1, none.code);
	}

	@Test
	public void secondTransactionOfAJob() throws Exception {
		Map<String, String> keep = new HashMap<String, String>();
		// Without job.available the job expires at once, and the plain get below would not find
		// it.
		keep.put("job.available", "1");
		Result first = new CreateForm().executeRuntime(CreateFormMode.PRINT, new Opts(), new Output(),
				new FileInputData(file("first.csv", "1")), keep);
		assertNotNull(Store.open("job").get(first.jobId));
		Entry second = new Entry();
		// The code reads cf.result.code right after the post, so the post must return only after
		// dispatch.
		second.metadata.put("post.dispatch.join", Boolean.TRUE);
		second.setProperty("job.id", first.jobId);
		second.setProperty("cf.mode", "FormPrint");
		new FileInputData(file("second.csv", "2")).bindTo(second);
		Store transactions = Store.open("transaction");
		String id = transactions.post(second);
		Entry stored = transactions.get(id);
		assertEquals(0, stored.properties.getAsInt("cf.result.code"));
		String firstData = first.transactionEntry.metadata.getAsString("composition");
		// The first transaction's data is expected to stay at the front of the second's
		// composition, with the new data item appended.
		assertTrue(stored.metadata.getAsString("composition").startsWith(firstData + "[data:"));
		Entry job = job(first.jobId);
		assertEquals("2", job.getProperty("job.times"));
		assertEquals("2", job.getProperty("job.times.print"));
		assertEquals(id, job.getProperty("last.transaction.id"));
		// The job lists its transactions in the order they were posted.
		assertEquals("[transaction:" + first.transactionId + "][transaction:" + id + "]", job.metadata.getAsString("composition"));
	}

	@Test
	public void jobDeletedWhileWaitingReleasesItsClaim() throws Exception {
		Map<String, String> keep = new HashMap<String, String>();
		keep.put("job.available", "1");
		Result first = new CreateForm().executeRuntime(CreateFormMode.PRINT, new Opts(), new Output(),
				new FileInputData(file("held.csv", "1")), keep);
		// The static set of claimed job ids is guarded by its own monitor; adding the id here
		// holds a claim, so the posted transaction has to wait.
		Set<String> running = TransactionPostHook.runningJobIdList_;
		synchronized (running) {
			running.add(first.jobId);
		}
		Entry next = new Entry();
		next.setProperty("job.id", first.jobId);
		next.setProperty("cf.mode", "FormPrint");
		new FileInputData(file("held2.csv", "2")).bindTo(next);
		// Without post.dispatch.join the post returns while the dispatcher still waits on the
		// claim taken above.
		Store.open("transaction").post(next);
		Store.open("job").delete(first.jobId);
		synchronized (running) {
			running.remove(first.jobId);
		}
		// the dispatcher polls its claim every 500 ms, then fails on the deleted job
		Thread.sleep(1500);
		synchronized (running) {
			assertFalse(running.contains(first.jobId));
		}
	}

	@Test
	public void transactionWithoutJobFails() throws Exception {
		Entry orphan = new Entry();
		orphan.metadata.put("post.dispatch.join", Boolean.TRUE);
		// No job has this id, so the transaction fails and Transaction.fail sets cf.result.code to
		// -1, since no runtime result was recorded.
		orphan.setProperty("job.id", "no-such-job");
		orphan.setProperty("cf.mode", "FormCast");
		Store transactions = Store.open("transaction");
		Entry stored = transactions.get(transactions.post(orphan));
		assertEquals("fail", stored.getProperty("job.status"));
		assertEquals(-1, stored.properties.getAsInt("cf.result.code"));
	}

	static Entry site(String outType, String mode, String opts) throws Exception {
		Entry site = new Entry();
		site.setProperty("cf.out.type", outType);
		site.setProperty("cf.out.todir", dir.getPath());
		site.setProperty("cf.mode", mode);
		site.setProperty("cf.opts", opts);
		// The leading zeros are expected to be dropped when the value reaches the job, which reads
		// "7".
		site.setProperty("limit.times", "007");
		Store.open("site").post(site);
		return site;
	}

	@Test
	public void postJobFromSite() throws Exception {
		// From "-q/forms/a.qdf" only the file name a.qdf is expected in cf.opt.q.
		Entry site = site("file", "FormCast", "-q/forms/a.qdf -Sx");
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("in", file("job.csv", "j").getPath());
		properties.put("in.name", "job.csv");
		properties.put("pjs.site.id", site.id);
		properties.put("user.1", "u1");
		properties.put("mail.to", "a@example.com");
		String jobId = new CreateForm().postJob(properties);
		Entry job = job(jobId);
		assertEquals(jobId, job.getProperty("job.id"));
		// The input is copied into the data store; substring(5) cuts off the five characters of
		// "data:" to get the data id.
		assertTrue(job.getProperty("cf.in").startsWith("data:"));
		assertEquals("FormCast", job.getProperty("cf.mode"));
		assertEquals("a.qdf", job.getProperty("cf.opt.q"));
		// job.output is expected to come from the site's cf.out.todir.
		assertEquals(dir.getPath(), job.getProperty("job.output"));
		assertEquals("u1", job.getProperty("user.1"));
		assertEquals("a@example.com", job.getProperty("mail.to"));
		assertEquals("7", job.getProperty("limit.times"));
		assertNotNull(Store.open("data").get(job.getProperty("cf.in").substring(5)));

		// a printer chosen by the run options wins over the site's printer
		Entry p0 = new Entry();
		p0.setProperty("name", "P0");
		Entry p2 = new Entry();
		p2.setProperty("name", "P2");
		// The site's own printer is P0, set below, while its options name P2 with -#.
		Entry printerSite = site("printer", "FormPrint", "-#P2");
		printerSite.setProperty("printer", Store.open("printer").post(p0));
		Store.open("site").put(printerSite);
		Store.open("printer").post(p2);
		properties.put("pjs.site.id", printerSite.id);
		assertEquals("P2", job(new CreateForm().postJob(properties)).getProperty("pjs.printer.name"));

		properties.put("pjs.site.id", "no-such-site");
		// An unknown site posts no job and returns null.
		assertNull(new CreateForm().postJob(properties));
	}

	@Test
	public void setupOptsRules() throws Exception {
		Entry printer = new Entry();
		printer.setProperty("name", "P1");
		String printerId = Store.open("printer").post(printer);

		Entry job = new Entry();
		// The quoted path gives cf.opt.q "a.qdf", -#P1 resolves the printer by name to its id, and
		// -jspool gives cf.opt.j "spool"; -nc1 leaves no cf.opt.nc.
		CreateForm.setupOpts(job, "FormPrint", "printer", "-q\"C:/dir/a.qdf\" -#P1 -nc1 -jspool x");
		assertEquals("a.qdf", job.getProperty("cf.opt.q"));
		assertEquals(printerId, job.getProperty("pjs.printer.id"));
		assertEquals("P1", job.getProperty("pjs.printer.name"));
		assertEquals("spool", job.getProperty("cf.opt.j"));
		assertFalse(job.properties.containsKey("cf.opt.nc"));
		// -nc3 is expected to set cf.opt.nc, and an unknown printer name empties pjs.printer.id.
		CreateForm.setupOpts(job, "FormPrint", "printer", "-nc3 -#Unknown");
		assertEquals("3", job.getProperty("cf.opt.nc"));
		assertEquals("", job.getProperty("pjs.printer.id"));

		Entry cast = new Entry();
		// FormCast is not a printing mode, so -# and -nc are expected to be dropped while -q is
		// kept.
		CreateForm.setupOpts(cast, "FormCast", "printer", "-#P1 -nc3 -qform.qdf");
		assertFalse(cast.properties.containsKey("pjs.printer.id"));
		assertFalse(cast.properties.containsKey("cf.opt.nc"));
		assertEquals("form.qdf", cast.getProperty("cf.opt.q"));

		// NONE has no driver and takes no option; PRINTSTAGE prints first and takes -#;
		// PRINTSTAGE_WEB does not and refuses -j; -D is no printer option, so CAST takes it.
		assertFalse(Transaction.checkRuntimeOpts(CreateFormMode.NONE, "-q"));
		assertTrue(Transaction.checkRuntimeOpts(CreateFormMode.PRINTSTAGE, "-#P"));
		assertFalse(Transaction.checkRuntimeOpts(CreateFormMode.PRINTSTAGE_WEB, "-j"));
		assertTrue(Transaction.checkRuntimeOpts(CreateFormMode.CAST, "-D"));
	}

	@Test
	public void deletingAJobDeletesItsTransactionsAndData() throws Exception {
		Result result = new CreateForm().executeRuntime(CreateFormMode.CAST, new Opts(), new Output(),
				new FileInputData(file("del.csv", "d")));
		String composition = result.transactionEntry.metadata.getAsString("composition");
		// A composition of one item reads "[data:<id>]"; cutting the six characters of "[data:"
		// and the closing bracket leaves the id, so "[data:abc]" gives "abc".
		String dataId = composition.substring("[data:".length(), composition.length() - 1);
		assertNotNull(Store.open("data").get(dataId));
		// Deleting the job is expected to delete its transaction and that transaction's data as
		// well.
		assertTrue(Store.open("job").delete(result.jobId));
		assertNull(Store.open("transaction").get(result.transactionId));
		assertNull(Store.open("data").get(dataId));
	}

	@Test
	public void procCleanupRemovesExpiredJobs() throws Exception {
		Entry old = new Entry();
		// The expiration lies one second in the past, so only getWithExpired still finds the job
		// until the cleanup proc removes it.
		old.metadata.put("expiration", System.currentTimeMillis() - 1000);
		String id = Store.open("job").post(old);
		assertNotNull(Store.open("job").getWithExpired(id));
		Store.open("proc").post(new Entry("cleanup"));
		assertNull(Store.open("job").getWithExpired(id));
	}

	@Test
	public void installProductRefusesWithoutLicence() throws Exception {
		// The finally block deletes the licence file so that a later run starts without it again.
		File licence = new File(new Environment().getConfPrivateDir(), "LICENSE_RO");
		assertFalse(InstallProduct.isInstalledMF());
		assertFalse(InstallProduct.isInstalledMFP());
		assertFalse(InstallProduct.needStartMF());
		assertFalse(InstallProduct.needStartRO());
		// A licence file whose second line is no valid serial must not count as installed.
		Files.write(licence.toPath(), "licence\nNOT-A-SERIAL\n".getBytes("UTF-8"));
		try {
			assertFalse(InstallProduct.isInstalledRO());
		} finally {
			licence.delete();
		}
	}

	@Test
	public void settingsLoadAndUpdate() throws Exception {
		// The key is written with spaces around "="; the update writes it back as
		// "CREATE_ERRORLEVEL=0" and keeps the other lines.
		File ini = file("createform.env", "CREATE_ERRORLEVEL = 1\nOTHER=x\n");
		CreateFormSettings settings = new CreateFormSettings();
		settings.init(ini);
		assertTrue(settings.isErrorLevel());
		// The file gives no data code, and EUC is expected.
		assertEquals(CreateFormSettings.DataCode.EUC, settings.getDataCode());
		settings.updateErrorLevel(false);
		assertFalse(settings.isErrorLevel());
		String text = new String(Files.readAllBytes(ini.toPath()), "UTF-8");
		assertTrue(text, text.contains("CREATE_ERRORLEVEL=0"));
		assertTrue(text, text.contains("OTHER=x"));
	}

	@Test
	public void modesFromProductNames() {
		// Each mode with a product name must come back from interpret under that name.
		for (CreateFormMode mode : CreateFormMode.values()) {
			if (!mode.getProductName().equals("")) {
				assertEquals(mode, CreateFormMode.interpret(mode.getProductName()));
			}
		}
		// Besides product names, interpret takes "FormPrintStage Web", lower-case mode names such
		// as "cast_mle", and gives NONE for "-" and for unknown names.
		assertEquals(CreateFormMode.PRINTSTAGE_WEB, CreateFormMode.interpret("FormPrintStage Web"));
		assertEquals(CreateFormMode.NONE, CreateFormMode.interpret("-"));
		assertEquals(CreateFormMode.NONE, CreateFormMode.interpret("FormUnknown"));
		assertEquals(CreateFormMode.CAST_MLE, CreateFormMode.interpret("cast_mle"));
		assertNull(CreateFormMode.CAST_MLE.getDriverClassName());
		assertEquals("xlsx", CreateFormMode.EXPAGE.getOutputFileNameSuffix());
		assertTrue(CreateFormMode.PRINTSTAGE.isPrintingPrior());
		assertFalse(CreateFormMode.PRINTSTAGE_WEB.isPrintingPrior());
	}
}
