/*
 * Turns the dashboard series repository's delete calls into a result map. Each method forwards the
 * series id, plus the user id when deleting the series itself. No state is kept besides the
 * injected repository.
 */
package com.evberex.communicationsuite.services.dashboards;

import com.evberex.communicationsuite.repositories.interfaces.dashboard.IDashboardSeriesRepository;
import com.evberex.communicationsuite.services.interfaces.dashboards.IDashboardSeriesService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class DashboardSeriesService implements IDashboardSeriesService {

    private IDashboardSeriesRepository dashboardSeriesRepository;
    /**
     * Deletes the given dashboard series
     * @param userId The user id
     * @param itemSerialId The dashboard series id
     * @return A Map with the result of the deletion
     **/
    @Override
    public Map<String,Boolean> deleteItemSerial(Integer userId, Long itemSerialId) {
        Map<String,Boolean> result = new HashMap<>();
        // The map holds result=true only when the repository returns TRUE. On false or null it is
        // returned empty, with no result key, and the two methods below follow the same rule.
        if (Boolean.TRUE.equals(dashboardSeriesRepository.deleteDashboardSerial(itemSerialId, userId))) {
            result.put("result", true);
        }
        return result;
    }

    /**
     * Deletes the last month data of the given dashboard series
     * @param itemSerialId The dashboard series id
     * @return A Map with the result of the deletion
     **/
    @Override
    public Map<String, Boolean> deleteLastMonthData(Long itemSerialId) {
        Map<String,Boolean> result = new HashMap<>();
        if (Boolean.TRUE.equals(dashboardSeriesRepository.deleteDashboardSerialData(itemSerialId))) {
            result.put("result", true);
        }
        return result;
    }

    /**
     * Deletes all the data of the given dashboard series
     * @param itemSerialId The dashboard series id
     * @return A Map with the result of the deletion
     **/
    @Override
    public Map<String, Boolean> deleteData(Long itemSerialId) {
        Map<String,Boolean> result = new HashMap<>();
        if (Boolean.TRUE.equals(dashboardSeriesRepository.deleteData(itemSerialId))) {
            result.put("result", true);
        }
        return result;
    }

    /**
     * Spring supplies the repository through this constructor.
     */
    public DashboardSeriesService(final IDashboardSeriesRepository dashboardSeriesRepository) {
        this.dashboardSeriesRepository = dashboardSeriesRepository;
    }
}
