/*
 * Builds a MyBatis SqlSessionFactory from an inline XML configuration that names
 * DecaplusObjectFactory as the object factory. It then runs an annotated mapper against an
 * in-memory H2 database and checks that the list MyBatis returns is a DecaplusList. The table is
 * created through the session's own JDBC connection, so the schema and the query share one
 * database.
 */
package com.lantetra.decaplus.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.junit.Test;

/**
 * DecaplusObjectFactory named in a MyBatis configuration over H2 in memory.
 */
public class DecaplusObjectFactoryTest {

    /**
     * Registered by class in CONFIG; ORDER BY id fixes the list order as pen, then ink.
     */
    public interface ItemMapper {
        @Select("SELECT name FROM item ORDER BY id")
        List<String> selectNames();
    }

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
     * closes, for as long as the JVM runs.
     */
    private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<!DOCTYPE configuration PUBLIC \"-//mybatis.org//DTD Config 3.0//EN\" \"https://mybatis.org/dtd/mybatis-3-config.dtd\">"
            + "<configuration>"
            + "<objectFactory type=\"com.lantetra.decaplus.database.DecaplusObjectFactory\"/>"
            + "<environments default=\"test\"><environment id=\"test\"><transactionManager type=\"JDBC\"/>"
            + "<dataSource type=\"UNPOOLED\"><property name=\"driver\" value=\"org.h2.Driver\"/>"
            + "<property name=\"url\" value=\"jdbc:h2:mem:decaplus;DB_CLOSE_DELAY=-1\"/></dataSource>"
            + "</environment></environments>"
            + "<mappers><mapper class=\"com.lantetra.decaplus.database.DecaplusObjectFactoryTest$ItemMapper\"/></mappers>"
            + "</configuration>";

    @Test
    public void listResultIsDecaplusList() throws Exception {
        SqlSessionFactory sqlSessionFactory = new SqlSessionFactoryBuilder().build(new StringReader(CONFIG));
        try (SqlSession session = sqlSessionFactory.openSession()) {
            try (Statement statement = session.getConnection().createStatement()) {
                statement.execute("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
                statement.execute("INSERT INTO item VALUES (1, 'pen'), (2, 'ink')");
            }
            List<String> names = session.getMapper(ItemMapper.class).selectNames();

            // The class name is the failure message, so a failure shows which List type came back
            // instead.
            assertTrue(names.getClass().getName(), names instanceof DecaplusList);
            // Arrays.asList compares element by element with any List, so this checks content and
            // order whatever the list's class.
            assertEquals(Arrays.asList("pen", "ink"), names);
        }
    }
}
