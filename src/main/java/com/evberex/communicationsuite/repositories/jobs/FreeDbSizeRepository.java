/*
 * Reads storage figures for a SQL Server database through the injected JdbcTemplate, its only
 * state. One query lists each database file's size, used space and free space. The other runs a
 * PowerShell command from SQL to read the host's fixed volumes and returns a single drive's free
 * space. Both log their SQL at trace level before running it and build FreeDbSize objects from the
 * rows.
 */
package com.evberex.communicationsuite.repositories.jobs;

import com.evberex.communicationsuite.models.FreeDbSize;
import com.evberex.communicationsuite.repositories.interfaces.IFreeDbSizeRepository;
import com.evberex.communicationsuite.utilities.LoggerSupport;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class FreeDbSizeRepository implements IFreeDbSizeRepository, LoggerSupport {
    /**
     * Set by the Lombok all-args constructor.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Returns one FreeDbSize per row of dbo.sysfiles, sorted by name. For example, a FILENAME
     * ending "app.mdf" gives the type "mdf".
     */
    @Override
    public List<FreeDbSize> getFreeDbSize() {
        // sysfiles counts size in 8 KB pages, so dividing by 128 gives megabytes. For example,
        // size 2560 becomes 20.0000 MB, and free space is size minus SpaceUsed, converted the same
        // way.
        final String query = "SELECT [FILE_SIZE_MB] = " +
                "convert(DECIMAL(19,4), round(a.size/128.000,2)), " +
                "[SPACE_USED_MB] = convert(DECIMAL(19,4), round(fileproperty(a.name,'SpaceUsed')/128.000,2)), " +
                "[FREE_SPACE_MB] = convert(DECIMAL(19,4), round((a.size-fileproperty(a.name,'SpaceUsed'))/128.000,2)) , " +
                "a.NAME, " +
                "a.FILENAME FROM dbo.sysfiles a ORDER BY [Name]";
        getLogger().trace("QUERY:: " + query);
        // the type is taken from the last three characters of the file name
        return jdbcTemplate.query(query, (resultSet, rowNum) -> FreeDbSize.builder()
                .fileSize(resultSet.getDouble("FILE_SIZE_MB"))
                .freeSpace(resultSet.getDouble("FREE_SPACE_MB"))
                .usedSpace(resultSet.getDouble("SPACE_USED_MB"))
                .name(resultSet.getString("name"))
                .path(resultSet.getString("FILENAME"))
                .type(resultSet.getString("FILENAME")
                        .substring(resultSet.getString("FILENAME").length()-3)).build());
    }

    @Override
    public FreeDbSize dbDiskSize() {
        // PowerShell prints each fixed volume (DriveType 3) as "name|capacity%free*", with byte
        // counts divided by 1048576 to give MB. The output goes into a temporary table, and the
        // text between the markers is parsed. For example, "C:\|102400%51200*" yields drive C:\,
        // capacity 102400 and free space 51200. Lines not starting with a letter and colon are
        // dropped. The CATCH block returns -1 in every column.
        final String query = "BEGIN try " +
                "DECLARE @svrName varchar(255) " +
                "DECLARE @sql varchar(400) " +
                // takes the current server name
                "SET @svrName = @@SERVERNAME " +
                "SET @sql = 'powershell.exe -c \"Get-WmiObject -ComputerName ' + QUOTENAME(@svrName,'''') + ' -Class Win32_Volume " +
                "-Filter ''DriveType = 3'' | select name,capacity,freespace | foreach{$_.name+''|''+$_.capacity/1048576+''%''+$_.freespace/1048576+''*''}\"' " +
                "CREATE TABLE #output (line varchar(255)) " +
                "INSERT #output " +
                "EXEC xp_cmdshell @sql " +
                "SELECT TOP 1 " +
                "rtrim(ltrim(SUBSTRING(line,1,CHARINDEX('|',line) -1))) AS drivename ," +
                "ROUND(CAST(RTRIM(LTRIM(SUBSTRING(line,CHARINDEX('|',line)+1, " +
                "(CHARINDEX('%',line) -1)-CHARINDEX('|',line)) )) AS Float),0) AS 'capacity(MB)' ," +
                "ROUND(CAST(RTRIM(LTRIM(SUBSTRING(line,CHARINDEX('%',line)+1,  " +
                "(CHARINDEX('*',line) -1)-CHARINDEX('%',line)) )) AS Float),0) AS 'freespace(MB)' " +
                "FROM #output " +
                "WHERE line LIKE '[A-Z][:]%' " +
                "ORDER BY 'freespace(MB)' " +
                "DROP TABLE #output " +
                "END TRY " +
                "BEGIN CATCH " +
                "SELECT '-1' AS drivename,'-1' AS  'capacity(MB)','-1' AS 'freespace(MB)' " +
                "END CATCH";

        getLogger().trace("QUERY:: " + query);
        try {
            // Only the drive name and free space are mapped; the capacity column is not read.
            return jdbcTemplate.queryForObject(query, (resultSet, rowNum) -> FreeDbSize.builder()
            .name(resultSet.getString("drivename"))
            .freeSpace(resultSet.getDouble("freespace(MB)")).build());
        } catch (EmptyResultDataAccessException exception) {
            getLogger().error(exception.getMessage());
            // When no row comes back, this returns name "-1" and free space -1.0, the same values
            // the SQL CATCH row carries.
            return FreeDbSize.builder().name("-1").freeSpace(-1.0).build();
        }
    }

}
