/*
 * Stand-in for SmartRefreshLayout 1.x's RefreshLayout (com.scwang.smartrefresh:SmartRefreshLayout),
 * which no registry serves. It hands on to SmartRefreshLayout 3 (io.github.scwang90, the androidx build of 2.x), which does
 * the same work under the package com.scwang.smart.refresh.layout.
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout extends com.scwang.smart.refresh.layout.api.RefreshLayout {
}
