package com.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.rpc.service.GenericService;

/**
 * 用于请求dubbo的接口
 */
public class DubboClient {

	//用于泛化请求
	private ReferenceConfig<GenericService> referenceConfig = new ReferenceConfig<GenericService>();
	// One reference per interface: ReferenceConfig.get() builds its proxy only once.
	private Map<String, ReferenceConfig<GenericService>> references = new HashMap<>();
	private String registryAddresses;
	private String protocol;

	//main方法测试
	public static void main(String[] args) {
		DubboClient dubboClient = new DubboClient("zookeeper://zookeeper.registry.example:2181", "dubbo", "test");
		for (int i = 0; i < 5; i++) {
			String result = dubboClient.request("com.ztjy.familybase.facade.IFamilyUserFacade", "getFamilyUser", "3##java.lang.String##921a470914bb0bd6bb12");
			System.out.println(result);
		}
	}

	//参数说明:注册中心地址（逗号分隔）、协议、分组（"null"表示不设置分组）
	public DubboClient(String registryAddresses, String protocol, String group) {
		this.registryAddresses = registryAddresses;
		this.protocol = protocol;
		ApplicationConfig applicationConfig = new ApplicationConfig();
		applicationConfig.setName("demo_auto_test");
		// One registry entry is created per comma-separated address.
		List<String> tmpRegistryAddresses = Arrays.asList(registryAddresses.split(","));
		List<RegistryConfig> registryConfigs = new ArrayList<>();
		for (int i = 0; i < tmpRegistryAddresses.size(); i++) {
			RegistryConfig registryConfig = new RegistryConfig();
			registryConfig.setAddress(tmpRegistryAddresses.get(i));

			registryConfigs.add(registryConfig);
		}

		referenceConfig.setApplication(applicationConfig);
		referenceConfig.setRegistries(registryConfigs);
		referenceConfig.setProtocol(protocol);
		referenceConfig.setGeneric(true);
		// The literal string "null" means no group is set.
		if (!"null".equals(group)) {
			referenceConfig.setGroup(group);
		}
		System.out.println("registries:" + registryAddresses);
		System.out.println("protocol:" + protocol);

	}

	/**
	 * @param requestInterfaceClassName 请求的接口类
	 * @param requestMethod             请求的方法
	 * @param params                    请求的参数，格式: 类型##类名##值，多个参数用||分隔；"null"表示无参数
	 * @return 响应结果的JSON字符串
	 */
	public String request(String requestInterfaceClassName, String requestMethod, String params) {

		// Each interface gets its own reference, made on its first call from the shared reference's
		// application, registries, protocol and group, and kept for later calls.
		ReferenceConfig<GenericService> referenceConfig = references.get(requestInterfaceClassName);
		if (referenceConfig == null) {
			referenceConfig = new ReferenceConfig<GenericService>();
			referenceConfig.setApplication(this.referenceConfig.getApplication());
			referenceConfig.setRegistries(this.referenceConfig.getRegistries());
			referenceConfig.setProtocol(protocol);
			referenceConfig.setGroup(this.referenceConfig.getGroup());
			referenceConfig.setInterface(requestInterfaceClassName);
			referenceConfig.setGeneric(true);
			references.put(requestInterfaceClassName, referenceConfig);
		}

		GenericService genericService = referenceConfig.get();
		System.out.println("requestInterfaceClassName:" + requestInterfaceClassName);
		System.out.println("requestMethod:" + requestMethod);
		System.out.println("params:" + params);
		// The literal "null" means a call with no parameters, using empty type and value arrays.
		if ("null".equals(params)) {
			Object[] paramsValues = new Object[0];
			Object tmp_result = genericService.$invoke(requestMethod, new String[0], paramsValues);
			// WriteMapNullValue keeps null-valued fields in the JSON output.
			String result = JSON.toJSONString(tmp_result, SerializerFeature.WriteMapNullValue);
			System.out.println("response:" + result);
			return result;

		} else {
            //根据分隔符||分离成N个。
            String[] request_params = params.split("\\|\\|");
			int request_params_length = request_params.length;
			String[] params_types = new String[request_params_length];
			Object[] params_objects = new Object[request_params_length];
			for (int i = 0; i < request_params_length; i++) {
				// Each parameter must split into at least three ##-separated parts (kind, class
				// name, value; the value may be empty); anything after the third part is ignored.
				String[] request_param = request_params[i].split("##", -1);
				String requestType = request_param[0];
				String requestParamClassName = request_param[1];
				String param = request_param[2];

				Object param_object = null;

				if ("1".equals(requestType)) {
					// 对象类型，值为JSON
					try {
						// The parameter class must be loadable on this client's classpath. If it
						// is not, the request fails.
						param_object = JSON.parseObject(param, Class.forName(requestParamClassName));
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException(e);
					}
					params_types[i] = requestParamClassName;
				} else if ("2".equals(requestType)) {
					// List类
					List tmp_param_object_list = new ArrayList();
					try {
						ArrayList tmp_param_object = ((ArrayList) JSON.parseObject(param, Class.forName("java.util.List")));
						for (int j = 0; j < tmp_param_object.size(); j++) {
							// Each list element is turned back into text and parsed again, so
							// every element becomes an instance of the named element class.
							Object tmp = JSON.parseObject(JSON.toJSONString(tmp_param_object.get(j)), Class.forName(requestParamClassName));
							tmp_param_object_list.add(tmp);
						}
						param_object = tmp_param_object_list;
					} catch (ClassNotFoundException e) {
						throw new IllegalArgumentException(e);
					}

					// A list is always declared as java.util.List to the provider, whatever its
					// element class.
					params_types[i] = "java.util.List";
				} else if ("3".equals(requestType)) {

					//基本类型中的String类型，泛化请求的时候需要换成对应的类型
					if (!"java.lang.String".equals(requestParamClassName)) {
						try {
							Class requestClass = Class.forName(requestParamClassName);
							// Kind 3 needs a public valueOf(String) on the named class, e.g.
							// "java.lang.Integer" with "5" gives Integer 5. For a static valueOf
							// the receiver passed to invoke is ignored. A class without it, or a value
							// that fails to convert, makes the request fail.
							Method method = requestClass.getMethod("valueOf", String.class);
							param_object = method.invoke(requestClass.getInterfaces(), param);
						} catch (ClassNotFoundException | NoSuchMethodException e) {
							throw new IllegalArgumentException(e);
						} catch (IllegalAccessException e) {
							throw new IllegalArgumentException(e);
						} catch (InvocationTargetException e) {
							throw new IllegalArgumentException(e);
						}
					} else {
						param_object = param;
					}
					params_types[i] = requestParamClassName;
				} else {
					// An unknown kind leaves both the type name and the value null at this
					// position.
					System.out.println("requestType not exist:" + request_param[0] + ",param:" + request_params[i]);
				}
				params_objects[i] = param_object;
			}
			Object tmp_result = genericService.$invoke(requestMethod, params_types, params_objects);
			String result = JSON.toJSONString(tmp_result, SerializerFeature.WriteMapNullValue);
			System.out.println("response:" + result);
			return result;
		}

	}


	/**
	 *
	 * @param className 类的全路径
	 * @return 该类默认实例的JSON字符串
	 */
	public static String object2Json(String className) {
		JSONObject jsonObject = null;
		try {
			try {
				// The class needs an accessible no-argument constructor.
				jsonObject = JSONObject.fromObject(Class.forName(className).newInstance());

			} catch (InstantiationException e) {
				throw new IllegalArgumentException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		return jsonObject.toString();
	}
}
