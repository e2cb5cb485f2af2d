/*
 * Stand-in for the device-management server (the real one can't be had here): the service-manager stand-in whose
 * authorization replies ask the accounts marked for management to register (FF81 LT BD) and list this server as
 * management server (FF97/FF98). POST /EE54 registers a device (device id and push token stored; EE55 with the
 * device id, or the account's refusal code); POST /BB54 hands a device the command a run queued for it, by command
 * id, and records the status the device reports.
 * Run on its own: java -cp target/test-classes standin.MdmServer PORT [acct.user:password ...] (accounts managed)
 */
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MdmServer extends SmxServer {

	/** A command queued for a device: type 1 lock ... 7 unregister; status as reported (0 or 0xFF), null before. */
	public static class Command {
		public final String device;
		public final int type;
		public volatile Integer status;

		Command(String device, int type) {
			this.device = device;
			this.type = type;
		}
	}

	/** Accounts ("acct.user") asked to register, with the EE55 return code that refuses them (0: accepted). */
	public final Map<String, Integer> managed = new ConcurrentHashMap<>();
	/** Registered devices: device id to push token ("" when none was sent). */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	public final Map<String, Command> commands = new ConcurrentHashMap<>();

	public MdmServer(int port) throws Exception {
		super(port);
		server.createContext("/EE54", ex -> reply(ex, 200, ee54(ex.getRequestBody().readAllBytes())));
		server.createContext("/BB54", ex -> reply(ex, 200, bb54(ex.getRequestBody().readAllBytes())));
	}

	/** Queues a command for a device; its id, which the run pushes. */
	public String queue(String device, int type) {
		String id = UUID.randomUUID().toString();
		commands.put(id, new Command(device, type));
		return id;
	}

	@Override
	protected void extra(String user, Pu.Out data) {
		if (!managed.containsKey(user)) return;
		data.unit(0xFF81, new Pu.Out().item(0xBD, (byte) 1));
		data.unit(0xFF97, new Pu.Out().unit(0xFF98, new Pu.Out().item(0x01, (byte) 127, (byte) 0, (byte) 0, (byte) 1)
				.text(0x02, "MDM01").text(0x03, "I").text(0x04, "P")));
	}

	/** The items of the request unit's 0x1000 group. */
	private static Map<Integer, byte[]> items(byte[] req, int id) {
		byte[] unit = Pu.find(req, 0, req.length, id);
		byte[] group = unit == null ? null : Pu.find(unit, 0, unit.length, 0x1000);
		return Pu.items(group == null ? new byte[0] : group);
	}

	/** EE54: tag 2 device id ("UNKNOWN" before the first registration), 3 SM auth id (acct.user), 4 account, 6 push token. */
	synchronized byte[] ee54(byte[] req) {
		Map<Integer, byte[]> in = items(req, 0xEE54);
		Integer refusal = managed.get(String.valueOf(Pu.text(in.get(3))));
		Pu.Out status = new Pu.Out();
		if (refusal == null || refusal != 0) {
			status.item(0x01, (byte) 0xFF).item(0x02, (byte) (refusal == null ? 0x14 : refusal));
		} else {
			String device = Pu.text(in.get(2));
			if (device == null || device.isEmpty() || device.equals("UNKNOWN")) device = "DVC" + (devices.size() + 1);
			devices.put(device, in.containsKey(6) ? Pu.text(in.get(6)) : "");
			status.item(0x01, (byte) 0).item(0x02, (byte) 0).text(0x04, device);
		}
		Pu.Out account = new Pu.Out().item(0x02, in.getOrDefault(4, new byte[0]));
		return new Pu.Out().unit(0xEE55, new Pu.Out().unit(0x1000, status).unit(0x2000, account)).bytes();
	}

	/** BB54: tag 1 action (1 fetch, 2 report), 2 command id, 3 device id, 8 reported status. */
	synchronized byte[] bb54(byte[] req) {
		Map<Integer, byte[]> in = items(req, 0xBB54);
		String id = Pu.text(in.get(2));
		Command c = id == null ? null : commands.get(id);
		Pu.Out group = new Pu.Out();
		if (c == null || !c.device.equals(Pu.text(in.get(3)))) {
			group.item(0x01, (byte) 0xFF).item(0x02, (byte) (c == null ? 1 : 2));
		} else {
			if (Pu.num(in.get(1)) == 2) c.status = Pu.num(in.get(8));
			group.item(0x01, (byte) 0).item(0x03, (byte) c.type).text(0x04, id);
		}
		return new Pu.Out().unit(0xBB55, new Pu.Out().unit(0x1000, group)).bytes();
	}

	public static void main(String[] args) throws Exception {
		MdmServer s = new MdmServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split(":", 2);
			s.add(kv[0], kv[1]);
			s.managed.put(kv[0], 0);
		}
		System.out.println("management server stand-in on https://127.0.0.1:" + s.port());
	}
}
