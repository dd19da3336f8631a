/*
 * Callback interface with one method, updateData, taking an int position.
 */
package com.dramemex.interfaces;

public interface UpdateDashboardData {
    void updateData(int pos);
}
