CREATE TABLE IF NOT EXISTS room_call_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sdk_app_id BIGINT NOT NULL,
    room_id BIGINT NOT NULL,
    video_call_url VARCHAR(1024) NOT NULL,
    status INT NOT NULL DEFAULT 1,
    video_call_data TEXT,
    local_video_call_result TEXT
);
