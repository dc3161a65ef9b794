/*
 * Integration tests that build the application's Spring context once over a temporary folder and
 * call the user, role, device-group, permission, licence and service beans the way a DWR request
 * would. JUnit makes a new instance for each test, so each test gets a fresh mock session. engage
 * binds that session to the thread with a mock request before each test, and disengage unbinds it
 * afterwards. Role, device-group and permission writes, and user deletion, go through unproxied
 * targets made by target. Every other call goes through the context's beans. data and error decode
 * the {success, data} replies and fail the test when success has the other value.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.security.license.License;
import com.security.service.Service;
import com.uinv.base.business.IDBService;
import com.uinv.utils.json.JSON;
import com.user.UserSession;
import com.user.impl.PermissionsImpl;
import com.user.impl.RoleGroupImpl;
import com.user.impl.UserImpl;
import com.user.impl.WorkGroupImpl;
import com.user.interfaces.IPermissions;
import com.user.interfaces.IRoleGroup;
import com.user.interfaces.IUser;
import com.user.interfaces.IWorkGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.directwebremoting.WebContextFactory;
import org.directwebremoting.impl.DefaultContainer;
import org.directwebremoting.impl.DefaultWebContextBuilder;
import org.directwebremoting.io.FileTransfer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The jobs, through the Spring configuration that the web application loads, each call inside a
 * DWR WebContext with an HTTP session. The licence has no key here, so @FuPermit methods are
 * refused through the proxies; what lies behind that check runs on unproxied targets.
 */
public class JobsTest {

	/**
	 * The message the proxied deleteUser returns when it refuses a caller who is signed in and
	 * holds the function.
	 */
	static final String WARNING = "警告：此操作已记录日志，请不要修改文件，否则后果自负";
	/**
	 * One context serves the whole class, so stored CIs persist between tests; each test therefore
	 * uses its own user, role and group names.
	 */
	static ClassPathXmlApplicationContext context;
	/**
	 * DWR's container and the builder that makes WebContexts; the same builder engages and unbinds
	 * the thread around every test.
	 */
	static DefaultContainer container = new DefaultContainer();
	static DefaultWebContextBuilder builder = new DefaultWebContextBuilder();
	/**
	 * The folder holding the store and serving as project path; licenceUploadAndMachineCount looks
	 * for the uploaded file under it.
	 */
	static File root;

	/**
	 * A new session for each test; signIn, ci and the tests put the "user" and "login" attributes
	 * here.
	 */
	MockHttpSession session = new MockHttpSession();
	IDBService dbservice = context.getBean("dbservice", IDBService.class);
	IUser user = context.getBean("user", IUser.class);

	@BeforeClass
	public static void start() throws Exception {
		// The properties are set before the context is built, so configuration that reads them
		// sees the temporary folder; the licence test expects uploads under project.path at
		// WEB-INF/lib.
		root = Files.createTempDirectory("security").toFile();
		System.setProperty("db.path", new File(root, "graph.db").getPath());
		System.setProperty("project.path", root.getPath() + "/");
		// With the builder registered and the container attached, WebContextFactory in application
		// code finds the context that engage binds to the thread.
		container.addBean(WebContextFactory.WebContextBuilder.class, builder);
		WebContextFactory.attach(container);
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
	}

	@AfterClass
	public static void stop() {
		// Closing the context runs its beans' shutdown callbacks; the temporary folder is left in
		// place.
		context.close();
	}

	@Before
	public void engage() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		// Binds a request carrying this test's session to the current thread, so code that reaches
		// the session through DWR's WebContext sees what the test put there.
		builder.engageThread(container, request, new MockHttpServletResponse());
		// ciMap is static and so outlives a test; clearing it keeps one test's value out of the
		// next.
		UserSession.ciMap = null;
	}

	@After
	public void disengage() {
		// Without this the WebContext would stay bound for a later test on the same thread.
		builder.disengageThread();
	}

	/** An unproxied target, wired as the program wires the bean. */
	static <T> T target(T bean) {
		// autowireBean fills the injected fields but does not run the initialisation step where
		// Spring wraps beans in proxies, so the interceptors on the context's beans do not apply
		// to the result.
		context.getAutowireCapableBeanFactory().autowireBean(bean);
		return bean;
	}

	static Object data(String ret) {
		Map map = JSON.decodeByJackSon(ret, Map.class);
		// The raw reply is the assertion message, so a failure shows the whole response.
		assertEquals(ret, true, map.get("success"));
		return map.get("data");
	}

	static String error(String ret) {
		Map map = JSON.decodeByJackSon(ret, Map.class);
		assertEquals(ret, false, map.get("success"));
		// An error reply carries its message as a string in data.
		return (String) map.get("data");
	}

	void register(String name, String password) {
		// Goes through the context's user bean and fails the test unless registration reports
		// success.
		data(user.register("{\"username\":\"" + name + "\",\"password\":\"" + password + "\"}"));
	}

	/** The session user that login would make from the stored user. */
	UserSession signIn(String id) throws Exception {
		// An unfiltered session is put in first, so getCi, which carries @CiPermit in this setup,
		// reads the stored user whatever session was there before; u then replaces it.
		session.setAttribute("user", new UserSession(false));
		UserSession u = new UserSession(false);
		u.initSession(dbservice.getCi(id), dbservice);
		session.setAttribute("user", u);
		return u;
	}

	Map ci(String id) throws Exception {
		// Reads as an unfiltered caller, then puts the previous "user" back; a null was leaves no
		// attribute, so an anonymous test stays anonymous.
		Object was = session.getAttribute("user");
		session.setAttribute("user", new UserSession(false));
		Map map = dbservice.getCi(id);
		session.setAttribute("user", was);
		return map;
	}

	void saveCi(String type, String id) throws Exception {
		// A minimal raw record: its class, with the same string as both id and name.
		Map raw = new HashMap();
		raw.put("CLSID", type);
		raw.put("id", id);
		raw.put("name", id);
		dbservice.saveCI(raw);
	}

	void grantRole(String uid, String role, String fun) throws Exception {
		// The role's id is "role_" plus its name, and uid is given no device groups and only this
		// role.
		data(target(new RoleGroupImpl()).setRoleGroup("{\"name\":\"" + role + "\",\"depict\":\"\",\"fun\":[\"" + fun + "\"]}"));
		data(target(new PermissionsImpl()).setPermissions(uid, new ArrayList<String>(), Arrays.asList("role_" + role)));
	}

	@Test
	public void registerAnonymouslyOnceWithEveryField() {
		String alice = "{\"username\":\"Alice\",\"password\":\"pw1\"}";
		assertEquals("注册成功", data(user.register(alice)));
		// The duplicate is reported with the name lower-cased, so Alice and alice are one user.
		assertEquals("[alice]用户已存在", error(user.register(alice)));
		assertEquals("参数有空值", error(user.register("{\"username\":\"\",\"password\":\"pw1\"}")));
		assertEquals("用户名不能为特殊字符", error(user.register("{\"username\":\"a b\",\"password\":\"pw1\"}")));
		// Registering does not sign the caller in.
		assertNull(session.getAttribute("user"));
	}

	@Test
	public void registerWhileSignedInNeedsUserManagement() throws Exception {
		register("carol", "pw1");
		signIn("carol");
		String dave = "{\"username\":\"dave\",\"password\":\"pw1\"}";
		// Once a "user" session exists, registering needs the user-management function and reports
		// success with its own message.
		assertEquals("没有创建用户的权限", error(user.register(dave)));
		grantRole("carol", "admins", "用户管理");
		// No second signIn is needed: the grant is expected to apply to the session already
		// stored.
		assertEquals("保存成功", data(user.register(dave)));
		assertNotNull(ci("dave"));
	}

	@Test
	public void loginIsRefusedWithoutLicenceSessionAndLogout() throws Exception {
		register("erin", "pw1");
		// Without a licence, login is refused and sets no "login" attribute, so getSession still
		// asks for login.
		assertEquals("授权已到期", error(user.login("erin", "pw1", session)));
		assertEquals("请登录", error(user.getSession()));
		// Putting the stored CI in "login" imitates a completed login; getSession must strip the
		// password both from the CI keys and from DATA.
		session.setAttribute("login", ci("erin"));
		Map read = (Map) data(user.getSession());
		assertEquals("erin", read.get("_ID_"));
		assertFalse(read.containsKey("_PASSWORD_"));
		assertFalse(((Map) read.get("DATA")).containsKey("password"));
		data(user.logout(session));
		assertNull(session.getAttribute("login"));
		assertEquals("请登录", error(user.getSession()));
	}

	@Test
	public void listChangePasswordAndDeleteUsers() throws Exception {
		register("frank", "old1");
		// With no "user" attribute, listing asks for login, and updating is refused for lack of
		// the function.
		assertEquals("请登录", error(user.getUsers("")));
		assertEquals("没有修改用户的权限", error(user.updateUser("{\"username\":\"frank\",\"password\":\"new1\"}")));
		session.setAttribute("user", new UserSession(false)); // an unfiltered caller, as admin is
		List<Map> all = (List<Map>) data(user.getUsers(""));
		assertTrue(all.stream().anyMatch(u -> u.get("_ID_").equals("frank")));
		// The search "Frank" finds the user stored as frank.
		assertEquals(1, ((List) data(user.getUsers("Frank"))).size());

		// When oldpassword is given it must match the stored password; the new one is then read
		// back from _PASSWORD_.
		assertEquals("旧密码不正确", error(user.updateUser("{\"username\":\"frank\",\"password\":\"new1\",\"oldpassword\":\"bad\"}")));
		assertEquals("更新成功", data(user.updateUser("{\"username\":\"frank\",\"password\":\"new1\",\"oldpassword\":\"old1\"}")));
		assertEquals("new1", ci("frank").get("_PASSWORD_"));
		assertEquals("[nobody]用户不存在", error(user.updateUser("{\"username\":\"nobody\",\"password\":\"x\"}")));

		// The proxied deleteUser is refused without a licence, so deletion uses a target; a second
		// deletion reports that the user does not exist.
		assertEquals("删除成功", data(target(new UserImpl()).deleteUser("frank")));
		assertEquals(0, ((List) data(user.getUsers("frank"))).size());
		assertEquals("[frank]用户不存在", error(target(new UserImpl()).deleteUser("frank")));
	}

	@Test
	public void roleGroups() throws Exception {
		IRoleGroup roles = target(new RoleGroupImpl());
		assertEquals("保存成功", data(roles.setRoleGroup("{\"name\":\"Ops\",\"depict\":\"d\",\"fun\":[\"日志管理\"]}")));
		// ops clashes with Ops, which was saved as role_ops, so role names compare lower-cased.
		assertEquals("[ops]角色已存在", error(roles.setRoleGroup("{\"name\":\"ops\",\"depict\":\"d\",\"fun\":[\"日志管理\"]}")));
		// A role with no functions is rejected.
		assertEquals("参数格式有误", error(roles.setRoleGroup("{\"name\":\"empty\",\"depict\":\"d\",\"fun\":[]}")));
		IRoleGroup proxy = context.getBean("roleGroup", IRoleGroup.class);
		assertEquals(1, ((List) data(proxy.getRoleGroup("role_ops"))).size());
		// Updating keeps the id role_ops and replaces only what the JSON gives, here the name.
		assertEquals("更新成功", data(roles.updateRoleGroup("role_ops", "{\"name\":\"ops2\",\"depict\":\"d\",\"fun\":[\"日志管理\"]}")));
		assertEquals("ops2", ci("role_ops").get("_NAME_"));
		assertEquals("删除成功", data(roles.delRoleGroup("role_ops")));
		assertEquals(0, ((List) data(proxy.getRoleGroup("role_ops"))).size());
	}

	@Test
	public void workGroups() throws Exception {
		IWorkGroup groups = target(new WorkGroupImpl());
		// Every key is given, with empty lists and strings; a record missing them is rejected
		// below.
		String g1 = "{\"name\":\"G1\",\"depict\":\"\",\"scope\":[],\"scopeaop\":\"01000\",\"base\":[],\"baseaop\":\"\"}";
		assertEquals("保存成功", data(groups.setWorkGroup(g1)));
		assertEquals("[g1]设备组已存在", error(groups.setWorkGroup(g1)));
		assertEquals("缺少Pool中设备组必选项", error(groups.setWorkGroup("{\"name\":\"g2\"}")));
		IWorkGroup proxy = context.getBean("workGroup", IWorkGroup.class);
		assertEquals(1, ((List) data(proxy.getWorkGroup("group_g1"))).size());
		// String.replace changes every "" pair, so both depict and baseaop become "new"; only
		// depict is checked.
		assertEquals("更新成功", data(groups.updateWorkGroup("group_g1", g1.replace("\"\"", "\"new\""))));
		assertEquals("new", ci("group_g1").get("_DEPICT_"));
		assertEquals("删除成功", data(groups.delWorkGroup("group_g1")));
		assertEquals(0, ((List) data(proxy.getWorkGroup("group_g1"))).size());
	}

	@Test
	public void permissionsTieUserToGroupsAndRoles() throws Exception {
		register("gina", "pw1");
		data(target(new WorkGroupImpl()).setWorkGroup("{\"name\":\"lab\",\"depict\":\"\",\"scope\":[],\"scopeaop\":\"01000\",\"base\":[],\"baseaop\":\"\"}"));
		data(target(new RoleGroupImpl()).setRoleGroup("{\"name\":\"auditor\",\"depict\":\"\",\"fun\":[\"日志管理\",\"产品库\"]}"));
		IPermissions permissions = target(new PermissionsImpl());
		assertEquals("保存成功", data(permissions.setPermissions("gina", Arrays.asList("group_lab"), Arrays.asList("role_auditor"))));
		// Relations can only be set for a user that exists.
		assertEquals("[nobody]用户不存在", error(permissions.setPermissions("nobody", Arrays.asList("group_lab"), Arrays.asList())));

		IPermissions proxy = context.getBean("permissions", IPermissions.class);
		// getPermissions answers a map keyed by user id, each entry holding lists of the group and
		// role CIs.
		Map gina = (Map) ((Map) data(proxy.getPermissions("gina"))).get("gina");
		assertEquals("group_lab", ((Map) ((List) gina.get("group")).get(0)).get("_ID_"));
		assertEquals("role_auditor", ((Map) ((List) gina.get("role")).get(0)).get("_ID_"));
		// The session built from the stored user lists the role's functions in the role's order.
		assertEquals(Arrays.asList("日志管理", "产品库"), signIn("gina").getPower_FUN());

		// A key that is present replaces that relation, and an empty list clears it; the second
		// update shows that a key left out keeps its relation.
		assertEquals("更新成功", data(permissions.updatePermissions("gina", "{\"group\":[],\"role\":[\"role_auditor\"]}")));
		gina = (Map) ((Map) data(proxy.getPermissions("gina"))).get("gina");
		assertEquals(0, ((List) gina.get("group")).size());
		assertEquals(1, ((List) gina.get("role")).size());
		assertEquals("更新成功", data(permissions.updatePermissions("gina", "{\"group\":[\"group_lab\"]}")));
		gina = (Map) ((Map) data(proxy.getPermissions("gina"))).get("gina");
		assertEquals(1, ((List) gina.get("group")).size());
		assertEquals(1, ((List) gina.get("role")).size());

		signIn("gina"); // a filtered caller: the relations are read unfiltered all the same
		// An empty second argument removes every relation, so a fresh session has no functions;
		// the JSON form with an empty group list is refused.
		assertEquals("删除成功", data(permissions.delPermissions("gina", "")));
		assertEquals(0, signIn("gina").getPower_FUN().size());
		assertEquals("参数格式有误", error(permissions.delPermissions("gina", "{\"group\":[]}")));
	}

	@Test
	public void fuPermitMethodsAreRefusedWithoutLicence() throws Exception {
		register("ivan", "pw1");
		// With no session the proxy first asks for login; once signed in with the function, the
		// licence check refuses with WARNING and the user remains.
		assertEquals("请登录", error(user.deleteUser("ivan")));
		grantRole("ivan", "keepers", "用户管理");
		signIn("ivan");
		assertEquals(WARNING, error(user.deleteUser("ivan")));
		assertNotNull(ci("ivan"));
	}

	@Test
	public void ciReadsAreFilteredByTheUsersDeviceGroups() throws Exception {
		register("hank", "pw1");
		register("iris", "pw1");
		// Four CIs of one class: dev_b gets a relation to dev_a, while dev_c has none and is in no
		// group.
		for (String id : new String[] { "dev_a", "dev_b", "dev_c", "dev_d" }) {
			saveCi("独立设备", id);
		}
		dbservice.saveCIR("dev_b", "dev_a", "属于", null);
		// racks has dev_a as scope and dev_d as base, each with its own flag string; only hank is
		// given the group.
		data(target(new WorkGroupImpl()).setWorkGroup(
				"{\"name\":\"racks\",\"depict\":\"\",\"scope\":[\"dev_a\"],\"scopeaop\":\"01000\",\"base\":[\"dev_d\"],\"baseaop\":\"10000\"}"));
		data(target(new PermissionsImpl()).setPermissions("hank", Arrays.asList("group_racks"), new ArrayList<String>()));

		signIn("hank");
		Map<String, Map> seen = new HashMap<String, Map>();
		for (Map m : dbservice.queryCi("独立设备", "")) {
			seen.put((String) m.get("_ID_"), m);
		}
		// hank sees dev_a, dev_b through its relation to dev_a, and dev_d; dev_c is hidden from
		// both queryCi and getCi.
		assertEquals(new HashSet<String>(Arrays.asList("dev_a", "dev_b", "dev_d")), seen.keySet());
		assertEquals("dev_a", ((Map) seen.get("dev_a").get("DATA")).get("id"));
		// dev_a keeps its fields while the base CI dev_d comes back with an empty DATA.
		assertTrue(((Map) seen.get("dev_d").get("DATA")).isEmpty());
		assertNull(dbservice.getCi("dev_c"));
		signIn("iris"); // no device groups: nothing of hank's
		assertTrue(dbservice.queryCi("独立设备", "").isEmpty());
	}

	@Test
	public void licenceUploadAndMachineCount() throws Exception {
		assertFalse(License.getState());
		License.getMachineNumber();
		// getMachineNumber refreshes the static LNUMBER; the test compares against the count taken
		// before, because saving one CI of this class raises it by one.
		int before = License.LNUMBER;
		saveCi("机柜", "rack_1");
		License.getMachineNumber();
		assertEquals(before + 1, License.LNUMBER);

		// The upload must land under project.path at WEB-INF/lib/license.tdk with its bytes
		// unchanged; after init rereads it, the state stays false for this content.
		assertTrue(License.saveAccredit(new FileTransfer("license.tdk", "text/plain", "bm90IGEgbGljZW5jZQ==".getBytes())));
		File tdk = new File(root, "WEB-INF/lib/license.tdk");
		assertEquals("bm90IGEgbGljZW5jZQ==", new String(Files.readAllBytes(tdk.toPath())));
		License.init();
		assertFalse(License.getState());
	}

	@Test
	public void serviceIsTheInterceptorsCheckTarget() throws Exception {
		Service service = context.getBean("service", Service.class);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured as UTF-8 with autoflush, and the finally block restores System.out so
		// that a throwing call does not leave later tests printing into the buffer.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			service.delectCi("x");
			service.delectCi("x", 1);
			service.down("p", new HashMap(), "t");
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// The delectCi calls print the id but never DELECT, while down prints DOWN.
		assertTrue(text.contains("x") && text.contains("DOWN"));
		assertFalse(text.contains("DELECT"));
	}
}
