CREATE TABLE IF NOT EXISTS users (corporate INT, user_id VARCHAR(50), password VARCHAR(100), PRIMARY KEY (corporate, user_id));
CREATE TABLE IF NOT EXISTS logs (user_id VARCHAR(50), process VARCHAR(50), seconds INT, msg VARCHAR(1000), logtime TIMESTAMP);
MERGE INTO users KEY (corporate, user_id) VALUES (1, 'admin', 'admin');
