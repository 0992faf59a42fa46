/*
 * Builds three four-member aggregation tuples (uid, kernel address, pid, user address), each
 * counted once, and wraps them in an Aggregate. It registers a user composite named
 * "PROCESS_SHARE" and asks AggregateConversions for an instance with four TupleConversions and a
 * ConversionCache. For each tuple it then looks up the four conversions by name and prints them on
 * one line. TableConsumer supplies the function names for both address conversions from one shared
 * table.
 */
import java.util.HashMap;
import java.util.Map;

import org.raltatix.dtracex.AggregateConversions;
import org.raltatix.dtracex.ConsumerConversionName;
import org.raltatix.dtracex.TupleConversion;
import org.raltatix.os.conversions.ConversionCache;
import org.raltatix.os.conversions.ConversionName;
import org.raltatix.os.dtrace.Aggregate;
import org.raltatix.os.dtrace.Aggregation;
import org.raltatix.os.dtrace.Consumer;
import org.raltatix.os.dtrace.ScalarRecord;
import org.raltatix.os.dtrace.Tuple;

/**
 * Converts the members of a few aggregation tuples (uid, kernel address, pid,
 * user address) and prints the results, one line a tuple. Run after the build:
 * java -cp target/classes example/AggregateConversionsExample.java
 */
public class AggregateConversionsExample {

	/** The host's part: a consumer that names functions from a small table. */
	static class TableConsumer implements Consumer {
		/**
		 * Kernel and user lookups share this table, so an address with no entry yields null.
		 */
		final Map<Long, String> functions = new HashMap<Long, String>();

		TableConsumer() {
			functions.put(0xffff0010L, "genunix`read");
			functions.put(0xffff0020L, "genunix`write");
			functions.put(0x401000L, "main");
			functions.put(0x402000L, "do_work");
		}

		public String lookupKernelFunction(int address) {
			// The mask reads the int as unsigned, so -1 becomes 0xffffffffL instead of -1L and can
			// match the long keys.
			return lookupKernelFunction(address & 0xffffffffL);
		}

		public String lookupKernelFunction(long address) {
			return functions.get(address);
		}

		public String lookupUserFunction(int pid, int address) {
			return lookupUserFunction(pid, address & 0xffffffffL);
		}

		public String lookupUserFunction(int pid, long address) {
			// For example, pid 101 and 0x401000 give "101`main", while an unknown address gives
			// "101`null".
			return pid + "`" + functions.get(address);
		}
	}

	/**
	 * The record order fixes the tuple indexes 0 to 3 that the TupleConversions in main refer to.
	 */
	static Tuple tuple(int uid, long kernelAddress, int pid, long userAddress) {
		return new Tuple(new ScalarRecord(uid, 4), new ScalarRecord(kernelAddress, 8),
				new ScalarRecord(pid, 4), new ScalarRecord(userAddress, 8));
	}

	public static void main(String[] args) {
		Tuple[] tuples = {tuple(0, 0xffff0010L, 101, 0x401000L), tuple(0, 0xffff0020L, 101, 0x402000L), tuple(1, 0xffff0010L, 202, 0x401000L)};
		Map<Tuple, Long> counts = new HashMap<Tuple, Long>();
		for (Tuple t : tuples) {
			counts.put(t, 1L);
		}

		AggregateConversions.setNamedTupleMemberComposite("PROCESS_SHARE", (tupleSet, tuple, indexes, userSpec, values) ->
				userSpec + " " + values[0] + " in " + tupleSet.size() + " tuples");

		// ADDR_TO_USER_FUNCTION takes indexes 2 and 3 as (pid, address), and PROCESS_SHARE gets
		// spec "pid" with caching off.
		AggregateConversions conversions = AggregateConversions.getInstance(new TableConsumer(), new Aggregate(new Aggregation(counts)),
				new TupleConversion[]{
						new TupleConversion(ConversionName.UID_TO_USERNAME, true, 0),
						new TupleConversion(ConsumerConversionName.ADDR_TO_KERNEL_FUNCTION, true, 1),
						new TupleConversion(ConsumerConversionName.ADDR_TO_USER_FUNCTION, true, 2, 3),
						new TupleConversion("PROCESS_SHARE", "pid", false, 2)},
				new ConversionCache());

		for (Tuple t : tuples) {
			// Values are read at the same indexes, so each get call passes arguments in its
			// conversion's index order.
			Object uid = t.get(0).getValue(), kernel = t.get(1).getValue(), pid = t.get(2).getValue(), user = t.get(3).getValue();
			System.out.println(conversions.get("UID_TO_USERNAME", uid) + " | "
					+ conversions.get("ADDR_TO_KERNEL_FUNCTION", kernel) + " | "
					+ conversions.get("ADDR_TO_USER_FUNCTION", pid, user) + " | "
					+ conversions.get("PROCESS_SHARE", pid));
		}
	}
}
