package com.lantetra.decaplus.base;

/**
 * Check logic Interface for Controller Proxy AOP annotation @AuthCheck<br>
 * 校验用户权限的逻辑类接口
 *
 * @param <T> user information detail class
 */
public interface AuthChecker<T> {

    /**
     * 判断用户是否具备指定管理权限
     * @param userSession 用户会话信息
     * @param authId 该用户需要具备的管理权限ID
     * @return 判断结果
     */
    boolean checkAuth(T userSession, String authId);
}
