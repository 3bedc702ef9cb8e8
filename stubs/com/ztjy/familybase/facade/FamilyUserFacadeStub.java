package com.ztjy.familybase.facade;

import java.util.HashMap;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;

/**
 * Stand-in provider of IFamilyUserFacade: starts an embedded ZooKeeper on 127.0.0.1:2181 and exports
 * a small implementation there (group "test", protocol "dubbo"). main returns once it is exported;
 * the servers' threads keep the process up.
 */
public class FamilyUserFacadeStub implements IFamilyUserFacade {

	public Map<String, Object> getFamilyUser(String userId) {
		Map<String, Object> user = new HashMap<>();
		user.put("userId", userId);
		user.put("name", "user-" + userId);
		return user;
	}

	public static void main(String[] args) throws Exception {
		new TestingServer(2181, true);
		export(IFamilyUserFacade.class, new FamilyUserFacadeStub(), "test");
		System.out.println("provider exported");
	}

	// Also used by the tests for their own providers on the same registry.
	public static <T> void export(Class<T> type, T ref, String group) {
		ServiceConfig<T> service = new ServiceConfig<>();
		// DubboClient's application name: Dubbo 3 allows one application per JVM, as in the tests.
		service.setApplication(new ApplicationConfig("demo_auto_test"));
		service.setInterface(type);
		service.setRef(ref);
		service.setRegistry(new RegistryConfig("zookeeper://127.0.0.1:2181"));
		service.setProtocol(new ProtocolConfig("dubbo"));
		service.setGroup(group);
		service.export();
	}
}
