package com.ztjy.familybase.facade;

import java.util.Map;

/**
 * Stand-in for another company's facade that can't be had here: only the member DubboClient.main calls.
 */
public interface IFamilyUserFacade {

	Map<String, Object> getFamilyUser(String userId);
}
