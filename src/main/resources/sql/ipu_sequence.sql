-- ipu-database 序列表与存储过程getSequenceValue (MySQL/MariaDB), 语句以$$结束:
-- mariadb --delimiter='$$' test < ipu_sequence.sql
-- current_value为已取出的最后一个值, 每次取num个值, 返回每个序列取出的第一个值
CREATE TABLE IF NOT EXISTS ipu_sequence (
    table_name VARCHAR(64) NOT NULL COMMENT '表名',
    sequence_name VARCHAR(64) NOT NULL COMMENT '序列名',
    current_value BIGINT NOT NULL DEFAULT 0 COMMENT '当前值',
    step INT NOT NULL DEFAULT 1 COMMENT '步长',
    PRIMARY KEY (table_name, sequence_name)
) COMMENT '序列'$$

DROP PROCEDURE IF EXISTS getSequenceValue$$

CREATE PROCEDURE getSequenceValue(IN p_table_name VARCHAR(64), IN p_num INT, OUT p_count INT, OUT p_result INT)
BEGIN
    START TRANSACTION;
    UPDATE ipu_sequence SET current_value = current_value + step * p_num WHERE table_name = p_table_name;
    SELECT COUNT(*) INTO p_count FROM ipu_sequence WHERE table_name = p_table_name;
    SELECT sequence_name, current_value - step * (p_num - 1) FROM ipu_sequence WHERE table_name = p_table_name;
    COMMIT;
    SET p_result = 0;
END$$
